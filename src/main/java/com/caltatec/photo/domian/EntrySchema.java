package com.caltatec.photo.domian;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Table description of an Entry class, read from its {@link Entry.Table} and {@link Entry.Column}
 * annotations, with the SQLite operations the local stores use. Supported field types: String,
 * boolean, short, int, long, float, double and byte[].
 */
public class EntrySchema {

	private static final int TYPE_STRING = 0;
	private static final int TYPE_BOOLEAN = 1;
	private static final int TYPE_SHORT = 2;
	private static final int TYPE_INT = 3;
	private static final int TYPE_LONG = 4;
	private static final int TYPE_FLOAT = 5;
	private static final int TYPE_DOUBLE = 6;
	private static final int TYPE_BLOB = 7;

	private static final String[] SQL_TYPES = { "TEXT", "INTEGER", "INTEGER", "INTEGER",
			"INTEGER", "REAL", "REAL", "BLOB" };

	private static final class ColumnInfo {
		final String name;
		final int type;
		final boolean indexed;
		final Field field;

		ColumnInfo(String name, int type, boolean indexed, Field field) {
			this.name = name;
			this.type = type;
			this.indexed = indexed;
			this.field = field;
		}

		boolean isId() {
			return Entry.ID.equals(name);
		}
	}

	private final String mTableName;
	private final ColumnInfo[] mColumns;
	private final String[] mProjection;

	public EntrySchema(Class<? extends Entry> clazz) {
		Entry.Table table = clazz.getAnnotation(Entry.Table.class);
		if (table == null) {
			throw new IllegalArgumentException(clazz.getName() + " has no @Entry.Table");
		}
		mTableName = table.value();
		ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		collectColumns(clazz, columns);
		mColumns = columns.toArray(new ColumnInfo[columns.size()]);
		mProjection = new String[mColumns.length];
		for (int i = 0; i < mColumns.length; i++) {
			mProjection[i] = mColumns[i].name;
		}
	}

	/** Superclass fields first, so _id is the first column. */
	private static void collectColumns(Class<?> clazz, ArrayList<ColumnInfo> out) {
		if (clazz == null || clazz == Object.class) {
			return;
		}
		collectColumns(clazz.getSuperclass(), out);
		for (Field field : clazz.getDeclaredFields()) {
			Entry.Column column = field.getAnnotation(Entry.Column.class);
			if (column == null || Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			field.setAccessible(true);
			out.add(new ColumnInfo(column.value(), typeOf(field), column.indexed(), field));
		}
	}

	private static int typeOf(Field field) {
		Class<?> t = field.getType();
		if (t == String.class) {
			return TYPE_STRING;
		} else if (t == boolean.class) {
			return TYPE_BOOLEAN;
		} else if (t == short.class) {
			return TYPE_SHORT;
		} else if (t == int.class) {
			return TYPE_INT;
		} else if (t == long.class) {
			return TYPE_LONG;
		} else if (t == float.class) {
			return TYPE_FLOAT;
		} else if (t == double.class) {
			return TYPE_DOUBLE;
		} else if (t == byte[].class) {
			return TYPE_BLOB;
		}
		throw new IllegalArgumentException("Unsupported column type " + t + " of " + field);
	}

	public String getTableName() {
		return mTableName;
	}

	public String[] getProjection() {
		return mProjection;
	}

	public void createTables(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sql.append(mTableName).append(" (");
		boolean first = true;
		for (ColumnInfo column : mColumns) {
			if (!first) {
				sql.append(", ");
			}
			first = false;
			sql.append(column.name).append(' ');
			if (column.isId()) {
				sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
			} else {
				sql.append(SQL_TYPES[column.type]);
			}
		}
		sql.append(')');
		db.execSQL(sql.toString());
		for (ColumnInfo column : mColumns) {
			if (column.indexed && !column.isId()) {
				db.execSQL("CREATE INDEX IF NOT EXISTS " + mTableName + "_index_" + column.name
						+ " ON " + mTableName + " (" + column.name + ")");
			}
		}
	}

	/** Dropping the table drops its indexes too. */
	public void dropTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + mTableName);
	}

	public void deleteAll(SQLiteDatabase db) {
		db.delete(mTableName, null, null);
	}

	/** True when at least one row was deleted. */
	public boolean deleteWithId(SQLiteDatabase db, String where, String[] whereArgs) {
		return db.delete(mTableName, where, whereArgs) > 0;
	}

	/**
	 * Writes the entry as one row. An entry whose id is 0 gets a new row; otherwise the row with
	 * that id is replaced. The row id is stored back in entry.id and returned (-1 on failure).
	 */
	public long insertOrReplace(SQLiteDatabase db, Entry entry) {
		ContentValues values = new ContentValues();
		objectToValues(entry, values);
		if (entry.id == 0) {
			values.remove(Entry.ID);
		}
		long id = db.replace(mTableName, Entry.ID, values);
		if (id != -1) {
			entry.id = id;
		}
		return id;
	}

	public Cursor queryAll(SQLiteDatabase db) {
		return db.query(mTableName, mProjection, null, null, null, null, null);
	}

	/** Reads the first row matching where into entry; false when there is none. */
	public boolean query(SQLiteDatabase db, String where, Entry entry, String[] whereArgs) {
		return query(db, where, whereArgs, entry);
	}

	/** Reads the first row matching where into entry; false when there is none. */
	public boolean query(SQLiteDatabase db, String where, String[] whereArgs, Entry entry) {
		Cursor cursor = db.query(mTableName, mProjection, where, whereArgs, null, null, null, "1");
		try {
			if (cursor.moveToFirst()) {
				cursorToObject(cursor, entry);
				return true;
			}
			return false;
		} finally {
			cursor.close();
		}
	}

	public Cursor query(SQLiteDatabase db, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return db.query(mTableName, mProjection, selection, selectionArgs, groupBy, having, orderBy);
	}

	/** Runs a raw query; the caller reads the columns by position. */
	public Cursor execSql(SQLiteDatabase db, String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	/** Copies the current row into entry, column by name; columns not in the cursor are left. */
	public void cursorToObject(Cursor cursor, Entry entry) {
		try {
			for (ColumnInfo column : mColumns) {
				int index = cursor.getColumnIndex(column.name);
				if (index < 0) {
					continue;
				}
				Field field = column.field;
				boolean isNull = cursor.isNull(index);
				switch (column.type) {
				case TYPE_STRING:
					field.set(entry, isNull ? null : cursor.getString(index));
					break;
				case TYPE_BOOLEAN:
					field.setBoolean(entry, !isNull && cursor.getShort(index) == 1);
					break;
				case TYPE_SHORT:
					field.setShort(entry, cursor.getShort(index));
					break;
				case TYPE_INT:
					field.setInt(entry, cursor.getInt(index));
					break;
				case TYPE_LONG:
					field.setLong(entry, cursor.getLong(index));
					break;
				case TYPE_FLOAT:
					field.setFloat(entry, cursor.getFloat(index));
					break;
				case TYPE_DOUBLE:
					field.setDouble(entry, cursor.getDouble(index));
					break;
				case TYPE_BLOB:
					field.set(entry, isNull ? null : cursor.getBlob(index));
					break;
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private void objectToValues(Entry entry, ContentValues values) {
		try {
			for (ColumnInfo column : mColumns) {
				String name = column.name;
				Field field = column.field;
				switch (column.type) {
				case TYPE_STRING:
					values.put(name, (String) field.get(entry));
					break;
				case TYPE_BOOLEAN:
					values.put(name, field.getBoolean(entry) ? 1 : 0);
					break;
				case TYPE_SHORT:
					values.put(name, field.getShort(entry));
					break;
				case TYPE_INT:
					values.put(name, field.getInt(entry));
					break;
				case TYPE_LONG:
					values.put(name, field.getLong(entry));
					break;
				case TYPE_FLOAT:
					values.put(name, field.getFloat(entry));
					break;
				case TYPE_DOUBLE:
					values.put(name, field.getDouble(entry));
					break;
				case TYPE_BLOB:
					values.put(name, (byte[]) field.get(entry));
					break;
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
