/*
 * Maps the public fields of a model class to JSON values by reflection. The constructor scans the
 * class once and tags each String, primitive or byte[] field with a TYPE_ code. It keeps the
 * result in mColumnInfos. JsonToObject walks those entries and copies the same-named key from a
 * JSONObject into each field. JsonArrayToArrayList builds a fresh instance per array element and
 * fills it the same way, and any per-field or per-element failure is printed and skipped rather
 * than thrown.
 */
package com.caltatec.grade.entry;

import com.caltatec.Common;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is the model type. Instances are created from its class name, so it needs an accessible
 * no-argument constructor.
 */
public final class EntryAnalysis<T> {

    /**
     * Column type codes stored in ColumnInfo.type. JsonToObject switches on them to pick the
     * matching JSONObject getter and Field setter.
     */
    public static final int TYPE_STRING = 0;

    public static final int TYPE_BOOLEAN = 1;

    public static final int TYPE_SHORT = 2;

    public static final int TYPE_INT = 3;

    public static final int TYPE_LONG = 4;

    public static final int TYPE_FLOAT = 5;

    public static final int TYPE_DOUBLE = 6;

    public static final int TYPE_BLOB = 7;

    /**
     * Binary name of the model class, looked up again with Class.forName for every element in
     * JsonArrayToArrayList.
     */
    private String ClassName;

    public EntryAnalysis(Class<T> modelType) {
        // Columns are computed once here and reused for every later conversion.
        mColumnInfos = parseColumnInfo(modelType);
        ClassName = modelType.getName();

        Common.logD("ClassName=" + ClassName);
    }

    /**
     * Class.getFields yields public fields only, static and inherited ones included, in no
     * guaranteed order. A field of an unsupported type throws inside the try and is printed and
     * dropped, so the array holds only mapped columns. For PhotoGradeUserInfo this gives eight
     * columns (four String, two int, two boolean), with ENTRY_MANAGER skipped.
     */
    private final ColumnInfo[] parseColumnInfo(Class<T> modelType) {
        final ArrayList<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();

        // Use getFields to retrieve only public fields.
        final Field[] fields = modelType.getFields();

        for (int i = 0; i != fields.length; ++i) {
            try {
                final Field field = fields[i];

                final Class<?> fieldType = field.getType();
                // The raw class is compared, so a field typed EntryAnalysis of any model type is
                // skipped.
                if (fieldType == EntryAnalysis.class) {
                    // Skip the static entry manager field itself.
                    continue;
                }

                final int type;
                // Primitives are matched by their TYPE classes, so boxed fields such as Integer
                // fall through to the unsupported branch.
                if (fieldType == String.class) {
                    type = TYPE_STRING;
                } else if (fieldType == Boolean.TYPE) {
                    type = TYPE_BOOLEAN;
                } else if (fieldType == Short.TYPE) {
                    type = TYPE_SHORT;
                } else if (fieldType == Integer.TYPE) {
                    type = TYPE_INT;
                } else if (fieldType == Long.TYPE) {
                    type = TYPE_LONG;
                } else if (fieldType == Float.TYPE) {
                    type = TYPE_FLOAT;
                } else if (fieldType == Double.TYPE) {
                    type = TYPE_DOUBLE;
                } else if (fieldType == byte[].class) {
                    type = TYPE_BLOB;
                } else {
                    throw new IllegalArgumentException(
                            "Unsupported field type for column: "
                                    + fieldType.getName());
                }

                columnInfos.add(new ColumnInfo(type, field));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final ColumnInfo[] results = new ColumnInfo[columnInfos.size()];
        columnInfos.toArray(results);

        return results;
    }

    private final ColumnInfo[] mColumnInfos;

    /**
     * Pairs a reflected field with its TYPE_ code.
     */
    public static final class ColumnInfo {
        public final int type;
        public final Field field;

        public ColumnInfo(int type, Field field) {
            this.type = type;
            this.field = field;
        }
    }

    /**
     * Returns one object per element that getJSONObject accepts. An element it rejects is printed
     * and left out, so the list can be shorter than the array. An empty array gives an empty list.
     */
    public ArrayList<T> JsonArrayToArrayList(JSONArray mJsonArray) {
        ArrayList<T> mBaseArrayList = new ArrayList<T>();
        int index = mJsonArray.length();
        for (int i = 0; i < index; i++) {
            try {
                T mObject = null;
                try {
                    // A new instance is created for each element, so the returned objects never
                    // share state.
                    mObject = (T) (Class.forName(ClassName).newInstance());

                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                JSONObject mObj = mJsonArray.getJSONObject(i);
                JsonToObject(mObject, mObj);
                mBaseArrayList.add(mObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mBaseArrayList;
    }

    /**
     * Fills mObject in place and returns the same reference. Each column is handled on its own: a
     * failure is printed and the loop moves to the next column, so the good fields of a partly bad
     * object are still set.
     */
    public T JsonToObject(T mObject, JSONObject mObj) {
            final ColumnInfo[] columnInfos = mColumnInfos;
            final int columnInfoCount = columnInfos.length;
            for (int i = 0; i != columnInfoCount; ++i) {
            try {
                final ColumnInfo columnInfo = columnInfos[i];
                final Field field = columnInfo.field;
                try {
                    // Probes for the key with getString. If that throws, for instance because the
                    // key is absent, the field keeps whatever value it had.
                    mObj.getString(field.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                // byte[] columns (TYPE_BLOB) have no case here and keep their current value.
                switch (columnInfo.type) {
                case TYPE_BOOLEAN:
                    field.setBoolean(mObject, mObj.getBoolean(field.getName()));
                    break;
                case TYPE_STRING:
                    field.set(mObject, mObj.getString(field.getName()));
                    break;
                case TYPE_INT:
                    field.setInt(mObject, mObj.getInt(field.getName()));
                    break;
                case TYPE_LONG:
                    field.setLong(mObject, mObj.getLong(field.getName()));
                    break;
                case TYPE_DOUBLE:
                    field.setDouble(mObject, mObj.getDouble(field.getName()));
                    break;
                case TYPE_SHORT:
                    // The int is narrowed to 16 bits, so 70000 becomes 4464.
                    field.setShort(mObject, (short) mObj.getInt(field.getName()));
                    break;
                case TYPE_FLOAT:
                    // The double is narrowed to float precision.
                    field.setFloat(mObject, (float) mObj.getDouble(field.getName()));
                    break;
                default:
                    break;
                }

                Common.logD("object" + mObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mObject;
    }

}
