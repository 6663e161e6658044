/*
 * Process-wide singleton that maps entity classes to tables and keeps the database schema in step
 * with them. Table names and column descriptions are resolved through EntityUtils and cached in
 * concurrent maps, and the public methods are also synchronized on the instance.
 * createTableIfNeeded creates a missing table from the column list. For an existing table, it
 * reads the column names with an empty SELECT and adds the missing ones with ALTER TABLE. Success
 * is remembered per database name, so later calls skip these checks. The SQL runs through the
 * DbTemplate that is passed in.
 */
package com.zennora.analytics;

import android.database.Cursor;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMapper {

    private static final EntityMapper INSTANCE = new EntityMapper();

    /**
     * A table name is cached only when it is non-blank, so a class without one is looked up again
     * on each call.
     */
    private final Map<Class<?>, String> tableNames = new ConcurrentHashMap<Class<?>, String>();
    private final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<Class<?>, List<Field>>();

    private final Map<Class<?>, List<ColumnInfo>> columnCache = new ConcurrentHashMap<Class<?>, List<ColumnInfo>>();

    // Tables already checked against their entity, per database name
    private final Map<String, Set<String>> createdTables = new ConcurrentHashMap<String, Set<String>>();

    private EntityMapper() {
    }

    public static EntityMapper getInstance() {
        return INSTANCE;
    }

    /**
     * A null or blank name from EntityUtils returns null, which makes hasTable false.
     */
    public synchronized String getTableName(Class<?> cls) {
        String retVal;
        if (tableNames.containsKey(cls)) {
            retVal = tableNames.get(cls);
        } else {
            retVal = EntityUtils.getTableName(cls);
            if (retVal == null || TextUtils.isEmpty(retVal.trim())) {
                retVal = null;
            } else {
                tableNames.put(cls, retVal);
            }
        }
        return retVal;
    }

    public synchronized boolean hasTable(Class<?> cls) {
        return cls != null && getTableName(cls) != null;
    }

    public synchronized List<ColumnInfo> getColumns(Class<?> cls) {
        List<ColumnInfo> retVal;
        if (!hasTable(cls)) {
            // Classes without a table name get an empty list, which is not cached.
            retVal = Collections.emptyList();
        } else {
            if (columnCache.containsKey(cls)) {
                retVal = columnCache.get(cls);
            } else {
                List<Field> fields;
                if (fieldCache.containsKey(cls)) {
                    fields = fieldCache.get(cls);
                } else {
                    fields = EntityUtils.getColumns(cls);
                    if (fields.size() > 0) {
                        fieldCache.put(cls, fields);
                    }
                }
                retVal = new ArrayList<ColumnInfo>();
                for (Field field : fields) {
                    retVal.add(EntityUtils.getColumnInfo(field));
                }
                // The list is cached even when empty, so later calls for that class return the
                // same empty list.
                columnCache.put(cls, retVal);
            }
        }
        return retVal;
    }

    /**
     * Returns the first column flagged primaryKey, in field order, or null when there is none or
     * the class has no table.
     */
    public synchronized ColumnInfo getPrimaryKey(Class<?> cls) {
        ColumnInfo reVal = null;
        for (ColumnInfo info : getColumns(cls)) {
            if (info.primaryKey) {
                reVal = info;
                break;
            }
        }
        return reVal;
    }

    /**
     * An empty dbName gets a fresh set that is not stored, so whatever is added to it is forgotten
     * and the table is checked again next time.
     */
    private synchronized Set<String> getCreatedTables(String dbName) {
        Set<String> retVal;
        if (TextUtils.isEmpty(dbName)) {
            retVal = new HashSet<String>();
        } else if (createdTables.containsKey(dbName)) {
            retVal = createdTables.get(dbName);
        } else {
            retVal = new HashSet<String>();
            createdTables.put(dbName, retVal);
        }
        return retVal;
    }

    public synchronized boolean createTableIfNeeded(final DbTemplate template, final Class cls) {
        boolean retVal = true;
        if (cls == null || !hasTable(cls)) {
            return false;
        }
        final String tableName = getTableName(cls);

        // A table is added to the set only after creation or column addition succeeds, so a
        // failure leads to a full check on the next call.
        if (!getCreatedTables(template.getDbName()).contains(tableName)) {
            final List<ColumnInfo> columns = getColumns(cls);
            if (columns == null || columns.size() == 0) {
                return false;
            }

            // tableExists, exec and query each take the template lock, which a caller from insert
            // or ensureTable already holds.
            if (!template.tableExists(tableName)) {
                boolean succ = createTable(tableName, columns, template);
                if (succ) {
                    getCreatedTables(template.getDbName()).add(tableName);
                }
                retVal = succ;
            } else {
                // LIMIT 0 returns no rows, but the cursor still carries the table's column names,
                // which is all the check needs.
                retVal = template.query(" SELECT * FROM " + tableName + " LIMIT 0", new CursorCallback<Boolean>() {
                    @Override
                    public Boolean read(Cursor cursor) {
                        return check(cursor);
                    }

                    Boolean check(Cursor cursor) {
                        if (cursor == null) {
                            return false;
                        }
                        List<ColumnInfo> addList = new ArrayList<ColumnInfo>();
                        for (ColumnInfo info : columns) {
                            // Names are compared in lowercase through getColumnIndex. For example,
                            // a table with id and ts and an entity with id, ts and name adds only
                            // name.
                            int index = cursor.getColumnIndex(info.name);
                            if (index == -1) {
                                addList.add(info);
                            }
                        }

                        // An empty addList succeeds at once, and the table is marked as checked.
                        boolean addRet = addColumns(tableName, addList, template);
                        if (!addRet) return false;

                        getCreatedTables(template.getDbName()).add(tableName);
                        return true;
                    }
                });
            }
        }

        return retVal;
    }

    private boolean createTable(String name, List<ColumnInfo> list, DbTemplate template) {
        boolean retVal = false;
        if (TextUtils.isEmpty(name) || list == null || list.size() == 0) {
            return retVal;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        // IF NOT EXISTS lets the statement succeed even if the table appeared after the
        // tableExists check.
        sqlBuilder.append("CREATE TABLE IF NOT EXISTS " + name + " ( ");
        boolean first = true;
        for (ColumnInfo info : list) {
            // Commas go only between clauses, giving for example "CREATE TABLE IF NOT EXISTS t (
            // id INTEGER PRIMARY KEY DEFAULT 0, ts INTEGER DEFAULT 0 );".
            if (first) {
                first = !first;
            } else {
                sqlBuilder.append(",");
            }
            sqlBuilder.append(info.toColumnSql());
        }
        sqlBuilder.append(" );");
        retVal = template.exec(sqlBuilder.toString());
        AgentLogger.debug("execute success[%s] sql[%s]", retVal, sqlBuilder.toString());
        return retVal;
    }

    private boolean addColumns(String tableName, List<ColumnInfo> addList, DbTemplate template) {
        String sqlTemp = "ALTER TABLE " + tableName + " ADD COLUMN ";
        boolean succ = true;
        for (ColumnInfo info : addList) {
            // Primary-key columns are skipped because SQLite's ADD COLUMN cannot add a PRIMARY KEY
            // column.
            if (!info.primaryKey) {
                String sql = sqlTemp + info.toColumnSql();
                boolean exSucc = template.exec(sql);
                // The remaining columns are still tried after a failure, but any failure makes the
                // result false, so the table stays unmarked and the check repeats.
                if (!exSucc) {
                    AgentLogger.debug("execute success[%s] sql[%s]", exSucc, sql);
                    succ = false;
                } else {
                    AgentLogger.debug("execute success[%s] sql[%s]", exSucc, sql);
                }
            }
        }
        return succ;
    }

}
