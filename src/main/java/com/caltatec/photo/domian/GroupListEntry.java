/*
 * Maps rows of the "groups" table onto public fields, one column each, with g_id as the only
 * indexed column. SCHEMA is built once from this class; groupCurrNum is stored in the column
 * group_num.
 */
package com.caltatec.photo.domian;

import com.caltatec.db.Entry;
import com.caltatec.db.EntrySchema;

@Entry.Table("groups")
public class GroupListEntry extends Entry
{
    public static final EntrySchema SCHEMA = new EntrySchema(GroupListEntry.class);
    @Entry.Column("group_id")
    public int groupId;
    @Entry.Column("group_num")
    public int groupCurrNum;
    @Entry.Column("group_name")
    public String groupName;
    @Entry.Column("group_total")
    public int photoGroupTotal;
    @Entry.Column(value = "g_id", indexed = true)
    public int gId;
    @Entry.Column("u_id")
    public int uId;
    @Entry.Column("is_show_quick_comm")
    public boolean isShowQuickComm;

}
