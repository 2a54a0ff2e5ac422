package com.caltatec.db;

/**
 * com.caltatec.photo.domian.EntrySchema under the name the photo entries import, so their
 * SCHEMA constants can be used wherever the photo.domian type is expected.
 */
public class EntrySchema extends com.caltatec.photo.domian.EntrySchema {

	public EntrySchema(Class<? extends Entry> clazz) {
		super(clazz);
	}
}
