package com.dalnorio.qydoctor.IMPlugin.util;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns cursor rows into objects by column name.
 */
public class CursorTransformToObject {

    /**
     * Reads every row from the first one. Each column sets the declared field of the same name,
     * converted to the field's type; columns without such a field, and fields of other types, are
     * skipped. A NULL value leaves the field at its default. The cursor is left open.
     *
     * @param cursor rows to read
     * @param clazz  class with a no-argument constructor
     * @return one object per row, empty when there are no rows
     */
    public static <T> List<T> transform(Cursor cursor, Class<T> clazz) throws ReflectiveOperationException {
        Map<String, Field> fields = new HashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.put(field.getName(), field);
            }
        }
        String[] columns = cursor.getColumnNames();
        List<T> list = new ArrayList<>();
        if (!cursor.moveToFirst()) {
            return list;
        }
        do {
            T obj = clazz.getDeclaredConstructor().newInstance();
            for (int i = 0; i < columns.length; i++) {
                Field field = fields.get(columns[i]);
                if (field == null || cursor.isNull(i)) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(obj, cursor.getString(i));
                } else if (type == int.class || type == Integer.class) {
                    field.set(obj, cursor.getInt(i));
                } else if (type == long.class || type == Long.class) {
                    field.set(obj, cursor.getLong(i));
                } else if (type == boolean.class || type == Boolean.class) {
                    // Stored as 0/1 or as the text "true"/"false"
                    String value = cursor.getString(i);
                    field.set(obj, "1".equals(value) || "true".equalsIgnoreCase(value));
                } else if (type == double.class || type == Double.class) {
                    field.set(obj, cursor.getDouble(i));
                }
            }
            list.add(obj);
        } while (cursor.moveToNext());
        return list;
    }
}
