package com.caltatec.db;

/**
 * Marker shared by DBHelper and DBManager, the helpers of the web client's own database
 * ("jjdd.db", table log_table). Both write their SQL inline and read no constant from here.
 * It is not com.db.SQL, which describes the other generation's database (mly.db).
 */
public interface SQL {
}
