/*
 * Reads the TableName and Column annotations by reflection to get a lowercase table name and the
 * column fields of an entity class. getColumns uses getColumnInfo to filter fields, makes each
 * kept field accessible, and walks up the superclass chain.
 */
package com.zennora.analytics;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EntityUtils {

    public static String getTableName(Class<?> cls) {
        if (cls == null) {
            return null;
        }
        TableName name = cls.getAnnotation(TableName.class);
        if (name == null || TextUtils.isEmpty(name.value())) {
            return null;
        }
        String result = name.value();
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        // Trimming runs before lowercasing, so an annotation value of " Users " yields "users";
        // toLowerCase uses the default locale.
        return result.trim().toLowerCase();
    }

    public static ColumnInfo getColumnInfo(Field field) {
        if (field == null) {
            return null;
        }
        Column column = field.getAnnotation(Column.class);
        if (column == null || TextUtils.isEmpty(column.value())) {
            return null;
        }
        if (TextUtils.isEmpty(column.value())) {
            return null;
        }
        // Null is returned for fields without a Column annotation or with an empty value, which is
        // how getColumns skips them.
        return new ColumnInfo(column, field);
    }

    /** Collects the annotated column fields of the class and of its superclasses. */
    public static List<Field> getColumns(Class cls) {
        if (cls == null) {
            return Collections.emptyList();
        }
        List<Field> fields = new ArrayList<>();
        Field[] declaredFields = cls.getDeclaredFields();
        if (declaredFields != null) {
            for (Field field : declaredFields) {
                ColumnInfo info = getColumnInfo(field);
                if (info != null && !TextUtils.isEmpty(info.name)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        // Recursion stops at Object, and the class's own fields come before those of its
        // superclasses in the returned list.
        if (cls.getSuperclass() != null && cls.getSuperclass() != Object.class) {
            fields.addAll(getColumns(cls.getSuperclass()));
        }
        return fields;
    }
}
