/*
 * Holds one static DBManager reference, which stays null until code assigns it.
 */
package com.caltatec.consts;

import com.caltatec.db.DBManager;

public class ObjectPools {

    public static DBManager mDBManager = null; //本地数据库对象
}
