/*
 * Maps one row of the "photos" table onto public fields, one annotated column per field, with u_id
 * as the indexed column. SCHEMA is built once from this class, and clear() puts every field back
 * to its default.
 */
package com.caltatec.photo.domian;

import com.caltatec.db.Entry;
import com.caltatec.db.EntrySchema;

@Entry.Table("photos")
public final class PhotoEntry extends Entry
{
    public static final EntrySchema SCHEMA = new EntrySchema(PhotoEntry.class);
    @Entry.Column("width")
    public int width;
    @Entry.Column("height")
    public int height;
    @Entry.Column(value = "u_id", indexed = true)
    public int uId;
    @Entry.Column("p_id")
    public int pId;
    /**
     * The column is img_path while the field is url, so anything written against the table by name
     * must use img_path.
     */
    @Entry.Column("img_path")
    public String url;
    @Entry.Column("filter")
    public int filter;
    @Entry.Column("content")
    public String content;
    @Entry.Column("num_photo")
    public int numPhoto;
    @Entry.Column("photo_conent")
    public String photoConent;
    @Entry.Column("group_id")
    public int groupId;
    @Entry.Column("sex")
    public int sex;
    /**
     * photo_count is held in totalPhoto, a separate field from numPhoto, which maps to num_photo.
     */
    @Entry.Column("photo_count")
    public int totalPhoto;
    @Entry.Column("group_total")
    public int photoGroupTotal;
    @Entry.Column("last_modify")
    public String lastModify;
    @Entry.Column("is_show_quick_comm")
    public boolean isShowQuickComm;

    /**
     * Resets the fields after the base reset. totalPhoto, photoGroupTotal and isShowQuickComm are
     * reset here as well, so no field keeps its previous value.
     */
    @Override
    public void clear()
    {
        // The base state is cleared before the subclass fields. Afterwards the string fields hold
        // empty strings, not null, so readers can call String methods on them without a null
        // check.
        super.clear();
        this.width = 0;
        this.height = 0;
        this.uId = 0;
        this.pId = 0;
        this.url = "";
        this.filter = 0;
        this.content = "";
        this.numPhoto = 0;
        this.photoConent = "";
        this.groupId = 0;
        this.sex = 0;
        this.lastModify = "";
        this.totalPhoto = 0;
        this.photoGroupTotal = 0;
        this.isShowQuickComm = false;
    }
}
