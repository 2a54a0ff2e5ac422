package com.caltatec.db;

/**
 * The stored-row base under the name the photo entries import. It adds nothing: the id field,
 * clear() and the Table/Column annotations (reachable as Entry.Table, Entry.Column) are inherited
 * from com.caltatec.photo.domian.Entry, so both names share one schema mechanism.
 */
public abstract class Entry extends com.caltatec.photo.domian.Entry {
}
