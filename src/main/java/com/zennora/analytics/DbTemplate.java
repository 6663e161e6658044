/*
 * Runs SQL against one named SQLite database through a DbHelper, and each public operation is
 * synchronized on the template. Each operation that opens the database takes the shared handle
 * from getWritableDatabase and returns it through scheduleClose in a finally block. This keeps the
 * helper's open count balanced so the database closes after an idle period. Entity methods ask the
 * singleton EntityMapper for table names and annotated columns. queryList builds a SELECT and
 * fills new instances by reflection, and insert first makes sure the table and its columns exist.
 * Most failures are logged and reported through return values instead of being thrown.
 */
package com.zennora.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DbTemplate {

    /**
     * Static, so each new template replaces the value; the application context is stored, not the
     * caller's context.
     */
    private static Context appContext;

    private DbHelper helper;

    private String dbName;
    /**
     * Singleton, so all templates share its table-name and column caches.
     */
    private EntityMapper mapper = EntityMapper.getInstance();

    public DbTemplate(Context context, String name, DbCallback callback) {
        appContext = context.getApplicationContext();
        init(new DbConfig(context, name, callback));
    }

    public DbTemplate(Context context, String name) {
        this(context, name, null);
    }

    private void init(DbConfig dbConfig) {
        // dbName is also the key under which EntityMapper remembers which tables it has already
        // checked in this database.
        helper = new DbHelper(dbConfig.context.getApplicationContext(), dbConfig.name, dbConfig.callback);
        dbName = dbConfig.name;
    }

    String getDbName() {
        return dbName;
    }

    /**
     * Creates the entity's table or adds its missing columns, at most once per database name.
     * Returns false when the class has no table name or no columns, or when the DDL fails.
     */
    public synchronized boolean ensureTable(Class clazz) {
        return mapper.createTableIfNeeded(this, clazz);
    }

    /**
     * read receives the live cursor, or null when the database could not be opened or the query
     * threw; if read itself throws, it is called again with null. The cursor is closed once read
     * returns, so the result must not keep it. A null callback returns null without opening the
     * database.
     */
    public synchronized <T> T query(String sql, String[] args, CursorCallback<T> callback) {
        T retVal = null;
        if (callback == null) {
            AgentLogger.fatal("Callback can not be null");
            return retVal;
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        if (db == null) {
            AgentLogger.fatal("DB is null");
            retVal = callback.read(null);
            return retVal;
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            retVal = callback.read(cursor);
            return retVal;
        } catch (Throwable e) {
            AgentLogger.error(e, "SQLiteTemplate error for rawQuery[%s]", sql);
            retVal = callback.read(null);
            return retVal;
        } finally {
            // The cursor is closed before the handle is handed back to the helper's open count.
            helper.closeCursor(cursor);
            helper.scheduleClose(db);
        }
    }


    public <T> T query(String sql, CursorCallback<T> callback) {
        return this.query(sql, null, callback);
    }

    /**
     * where and order are pasted into the SQL as given, with no argument binding, and a limit of 0
     * or less adds no LIMIT. For example, where "ts > 5", order "ts" and limit 10 on table events
     * give "SELECT * FROM events WHERE ts > 5 ORDER BY ts LIMIT 10". A null class returns an empty
     * list.
     */
    public synchronized <T> List<T> queryList(final Class<T> entityClass, String where, String order, int limit) {
        if (null == entityClass)
            return Collections.emptyList();
        String tableName = mapper.getTableName(entityClass);
        String column = "*";
        String whereStr = TextUtils.isEmpty(where) ? "" : (" WHERE " + where);
        String orderStr = TextUtils.isEmpty(order) ? "" : (" ORDER BY " + order);
        String limitStr = limit <= 0 ? "" : (" LIMIT " + limit);
        String sql = "SELECT " + column + " FROM " + tableName + whereStr + orderStr + limitStr;
        return query(sql, new CursorCallback<List<T>>() {
            @Override
            public List<T> read(Cursor cursor) {
                List<T> result = new ArrayList<T>();
                // A failed query passes null and yields an empty list, not null.
                if (cursor != null) {
                    List<ColumnInfo> columnInfoList = mapper.getColumns(entityClass);
                    while (cursor != null && cursor.moveToNext()) {
                        T item;
                        try {
                            // Each row needs an accessible no-argument constructor; a row whose
                            // instance cannot be created is skipped, not added as null.
                            item = entityClass.newInstance();
                        } catch (Exception e) {
                            AgentLogger.errorf("newInstance error for[%s]", e, entityClass);
                            continue;
                        }
                        for (ColumnInfo info : columnInfoList) {
                            Class<?> fieldType = info.field.getType();
                            String fieldName = info.name;
                            Object value;
                            int columnIndex = cursor.getColumnIndex(fieldName);
                            if (columnIndex != -1) {
                                // The cursor getter follows the field type, matching ColumnInfo's
                                // type mapping; any other type is read with getString.
                                if (fieldType == long.class || fieldType == Long.class) {
                                    value = cursor.getLong(columnIndex);
                                } else if (fieldType == int.class || fieldType == Integer.class) {
                                    value = cursor.getInt(columnIndex);
                                } else if (fieldType == double.class || fieldType == Double.class) {
                                    value = cursor.getDouble(columnIndex);
                                } else if (fieldType == float.class || fieldType == Float.class) {
                                    value = cursor.getFloat(columnIndex);
                                } else {
                                    value = cursor.getString(columnIndex);
                                }
                                try {
                                    // setAccessible lets private fields be filled. If a set fails,
                                    // that field keeps its constructor value and the row is still
                                    // added.
                                    info.field.setAccessible(true);
                                    info.field.set(item, value);
                                } catch (Exception e) {
                                    AgentLogger.info(e, "field[%s] set value error", info.field);
                                }
                            } else {
                                // A column missing from the result set is logged, and the field
                                // keeps its initial value.
                                AgentLogger.errorf("can not get columnInfo[%s]", fieldName);
                            }
                        }
                        result.add(item);
                    }
                }
                return result;
            }
        });

    }

    public boolean exec(String sql) {
        return execSQL(sql, null);
    }

    /**
     * Returns true only when the statement ran without throwing; when args is given, its values
     * are bound to the ? placeholders.
     */
    public synchronized boolean execSQL(String sql, Object[] args) {
        boolean retVal = false;
        SQLiteDatabase db = helper.getWritableDatabase();

        if (db == null) {
            AgentLogger.fatal("DB is null");
            return retVal;
        }

        try {
            if (args == null) {
                db.execSQL(sql);
            } else {
                db.execSQL(sql, args);
            }
            retVal = true;
        } catch (Throwable e) {
            AgentLogger.error(e, "exe error for [%s]", sql);
        } finally {
            helper.scheduleClose(db);
        }
        return retVal;
    }

    /**
     * Looks up sqlite_master with the name as a bound argument, and any returned row means the
     * table exists. An empty name or an unavailable database gives false.
     */
    public synchronized boolean tableExists(String tableName) {
        boolean retVal = false;

        if (!TextUtils.isEmpty(tableName)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db != null) {
                Cursor cursor = null;
                String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                try {
                    cursor = db.rawQuery(sql, new String[]{tableName});
                    if (cursor == null) {
                        AgentLogger.errorf("rawQuery return null cursor for [%s]", sql);
                        return retVal;
                    }
                    retVal = cursor.getCount() > 0;
                    if (!retVal) {
                        AgentLogger.errorf("table[%s] not exists", tableName);
                    }
                } catch (Throwable e) {
                    AgentLogger.error(e);
                } finally {
                    helper.closeCursor(cursor);
                    helper.scheduleClose(db);
                }
            }
        }
        return retVal;
    }

    public int countByClass(Class<?> clazz) {
        return countTable(mapper.getTableName(clazz));
    }

    public int countTable(String table) {
        return countRows(table, null);
    }

    /**
     * Returns -1 when the name is empty, the database is unavailable, the table is missing or the
     * query throws, and otherwise returns the count. A blank where counts all rows. For example,
     * countRows("events", " ts > 5 ") runs "SELECT count(*) FROM events WHERE ts > 5".
     */
    public synchronized int countRows(String table, String where) {
        int retVal = -1;

        if (!TextUtils.isEmpty(table)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db != null) {
                Cursor cursor = null;
                try {
                    // tableExists takes and releases its own handle; the outer handle keeps the
                    // count above zero, so no close is scheduled in between.
                    if (!tableExists(table)) {
                        return retVal;
                    }
                    String trimmed = (null != where) ? where.trim() : null;
                    String sql = "SELECT count(*) FROM " + table + (TextUtils.isEmpty(trimmed) ? "" : (" WHERE " + trimmed));
                    cursor = db.rawQuery(sql, null);
                    if (null != cursor && cursor.moveToFirst()) {
                        retVal = cursor.getInt(0);
                    }
                } catch (Throwable e) {
                    AgentLogger.error(e);
                } finally {
                    helper.closeCursor(cursor);
                    helper.scheduleClose(db);
                }
            }
        }
        return retVal;
    }


    /**
     * Returns -1 for an empty name, a missing table or an error, and otherwise the number of
     * deleted rows. A null whereClause deletes every row. On error the helper is force-closed, so
     * the scheduleClose in finally finds a different handle and does nothing.
     */
    public synchronized int delete(String table, String whereClause, String[] whereArgs) {
        int retVal = -1;

        if (TextUtils.isEmpty(table)) {
            return retVal;
        }

        if (!tableExists(table)) {
            return retVal;
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        if (db != null) {
            try {
                int deleted = db.delete(table, whereClause, whereArgs);
                AgentLogger.debug("delete[%s] for [%s, %s, %s]", deleted, table, whereClause, whereArgs);
                retVal = deleted;
            } catch (Throwable e) {
                AgentLogger.error(e, "delete error for [%s, %s, %s]", table, whereClause, whereArgs);
                helper.forceClose();
            } finally {
                helper.scheduleClose(db);
            }
        }

        return retVal;
    }

    /**
     * Returns 0 for null, -1 on failure and 1 on success. Auto-increment columns are left out so
     * SQLite assigns them. Every other field is stored as its string form, with null stored as an
     * empty string; for example, a long 42 is put as "42".
     */
    public synchronized <T> int insert(T object) {
        int retVal = 0;
        if (null == object) {
            return retVal;
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            Class clazz = object.getClass();
            String table = mapper.getTableName(clazz);
            // Runs before the write so that newly added fields already have columns. The template
            // lock is reentrant, so the nested call does not block.
            if (!ensureTable(clazz)) {
                return -1;
            }
            List<ColumnInfo> columns = mapper.getColumns(clazz);
            ContentValues contentValues = new ContentValues();
            for (ColumnInfo info : columns) {
                if (info.autoIncrement) {
                    continue;
                }
                String name = info.name;
                try {
                    Object value = info.field.get(object);
                    if (value != null) {
                        contentValues.put(name, "" + value);
                    } else {
                        contentValues.put(name, "");
                    }
                } catch (Exception e) {
                }
            }

            // insertOrThrow throws on constraint violations. The outer catch then force-closes the
            // helper and returns -1.
            long id = db.insertOrThrow(table, null, contentValues);
            boolean succ = id != -1;


            AgentLogger.debug("insert result[%s] entity[%s] for values[%s]", succ, object, contentValues);
            if (!succ) {
                return -1;
            }

            ColumnInfo primary = mapper.getPrimaryKey(clazz);
            // The new row id is written back into the auto-increment primary key. Field.set
            // accepts the boxed long for long or Long fields; for other types the error is logged
            // and insert still returns 1.
            if (null != primary && primary.autoIncrement) {
                if (id >= 0) {
                    try {
                        primary.field.set(object, id);
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        AgentLogger.warn(e, "autoIncrement field is not long?");
                    }
                }
            }
            retVal = 1;
        } catch (Throwable e) {
            AgentLogger.error(e);
            helper.forceClose();
            retVal = -1;
        } finally {
            helper.scheduleClose(db);
        }
        return retVal;
    }


    /**
     * When supplied, onOpen replaces the helper's own open handling, including the DELETE journal
     * mode setting.
     */
    public static interface DbCallback {

        public void onCreate(SQLiteDatabase db);

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

        public void onOpen(SQLiteDatabase db);
    }

    /**
     * Inner class that bundles the constructor arguments passed to init.
     */
    public class DbConfig {
        final Context context;
        final String name;
        final DbCallback callback;

        public DbConfig(Context context, String name, DbCallback callback) {
            this.context = context;
            this.name = name;
            this.callback = callback;
        }

    }


}
