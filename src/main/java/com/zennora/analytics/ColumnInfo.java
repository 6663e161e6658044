/*
 * Turns one annotated field into a column description. The constructor lowercases the annotated
 * name, copies the constraint flags, and derives an SQLite type and a default literal from the
 * field's Java type. toColumnSql joins these into the column clause that EntityMapper places in
 * CREATE TABLE and ALTER TABLE ADD COLUMN statements.
 */
package com.zennora.analytics;

import java.lang.reflect.Field;

public class ColumnInfo {
    public final Field field;
    public final String name;
    public final boolean primaryKey;
    public final boolean autoIncrement;
    public final boolean unique;
    public final boolean notNull;
    public final String sqlType;
    public final String defaultValue;

    public ColumnInfo(Column column, Field field) {
        this.field = field;
        // Every CREATE, ALTER, insert and cursor lookup uses this lowercased name, so an
        // annotation value "UserId" becomes column "userid" everywhere.
        this.name = column.value().toLowerCase();
        this.primaryKey = column.primaryKey();
        this.autoIncrement = column.autoIncrement();
        this.unique = column.unique();
        this.notNull = column.notNull();
        Class<?> cls = field.getType();
        this.sqlType = toSqlType(cls);
        this.defaultValue = toDefaultValue(cls);
    }

    private String toSqlType(Class<?> cls) {
        String retVal;
        // Whole-number types map to INTEGER and floating types to REAL; every other type, such as
        // String or boolean, falls through to TEXT.
        if (cls == long.class || cls == int.class || cls == Long.class || cls == Integer.class) {
            retVal = "INTEGER";
        } else if (cls == double.class || cls == float.class || cls == Double.class || cls == Float.class) {
            retVal = "REAL";
        } else {
            retVal = "TEXT";
        }
        return retVal;
    }

    private String toDefaultValue(Class<?> cls) {
        String retVal;
        // Numeric columns get the literal 0 and all other types get an empty quoted string.
        if (cls == long.class || cls == int.class || cls == Long.class || cls == Integer.class) {
            retVal = "0";
        } else if (cls == float.class || cls == Float.class || cls == double.class || cls == Double.class) {
            retVal = "0";
        } else {
            retVal = "\"\"";
        }
        return retVal;
    }

    /**
     * Clauses come in a fixed order: name, type, constraints, then DEFAULT. For example, a long
     * primary key with autoIncrement yields " id INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 0".
     */
    public String toColumnSql() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(" ").append(name);
        buffer.append(" ").append(sqlType);
        if (this.primaryKey) {
            buffer.append(" PRIMARY KEY");
        }
        if (this.unique) {
            buffer.append(" UNIQUE");
        }
        if (this.notNull) {
            buffer.append(" NOT NULL");
        }
        if (this.autoIncrement) {
            buffer.append(" AUTOINCREMENT");
        }
        buffer.append(" DEFAULT ").append(defaultValue);
        return buffer.toString();
    }

}
