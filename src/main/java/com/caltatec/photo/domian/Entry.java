package com.caltatec.photo.domian;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Base of a row object stored through EntrySchema. A subclass names its table with {@link Table}
 * and marks each stored field with {@link Column}; the row id lives in {@link #id} (column _id).
 * com.caltatec.db.Entry is the same class under the other package name.
 */
public abstract class Entry {

	/** Name of the row id column. */
	public static final String ID = "_id";

	/** 0 until the row has been stored or read back. */
	@Column(ID)
	public long id = 0;

	/** Table of the annotated Entry class. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Table {
		String value();
	}

	/** A stored field: its column name, and whether the column gets an index. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Column {
		String value();

		boolean indexed() default false;
	}

	/** Forgets the row id; subclasses reset their own fields after calling this. */
	public void clear() {
		id = 0;
	}
}
