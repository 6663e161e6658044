package com.zennora.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Entities to SQL through EntityMapper and DbTemplate, as DataStore keeps EventRecord2. */
@RunWith(RobolectricTestRunner.class)
public class EntityMappingTest {

    public static class Named {
        @Column("Name")
        public String name;
    }

    /**
     * The name is stored trimmed and in lower case, so the table is demo_row, as the queries below
     * use.
     */
    @TableName(" Demo_Row ")
    public static class DemoRow extends Named {
        @Column(value = "_id", primaryKey = true, autoIncrement = true)
        public long id;
        @Column("Count")
        public int count;
        @Column("ratio")
        public double ratio;
        public String notAColumn;
    }

    @TableName("int_row")
    public static class IntRow {
        @Column(value = "_id", primaryKey = true, autoIncrement = true)
        public int id;
        @Column("name")
        public String name;
    }

    private static DemoRow row(String name, int count, double ratio) {
        DemoRow row = new DemoRow();
        row.name = name;
        row.count = count;
        row.ratio = ratio;
        return row;
    }

    /** name=TYPE [pk] */
    private static Map<String, String> columns(DbTemplate db) {
        return db.query("PRAGMA table_info(demo_row)", new CursorCallback<Map<String, String>>() {
            @Override
            public Map<String, String> read(Cursor c) {
                Map<String, String> map = new TreeMap<String, String>();
                while (c.moveToNext()) {
                    // Columns 1, 2 and 5 of table_info are the name, the declared type and the
                    // primary-key position; TreeMap sorts by name, so the expected text has a
                    // fixed order.
                    map.put(c.getString(1), c.getString(2) + (c.getInt(5) > 0 ? " pk" : ""));
                }
                return map;
            }
        });
    }

    @Test
    public void entityMapsToTableAndRowsRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        DbTemplate db = new DbTemplate(context, "entity_create.db");
        assertTrue(db.ensureTable(DemoRow.class));
        // Column names come out in lower case ("Count" becomes count); long and int map to
        // INTEGER, String to TEXT and double to REAL.
        assertEquals("{_id=INTEGER pk, count=INTEGER, name=TEXT, ratio=REAL}", columns(db).toString());

        DemoRow first = row("alpha", 1, 0.5);
        DemoRow second = row("beta", 7, 2.25);
        // insert returns the number of rows added and writes the new rowid into the long key, so
        // the second row's id is the first one's plus one.
        assertEquals(1, db.insert(first));
        assertEquals(1, db.insert(second));
        assertEquals(first.id + 1, second.id);

        // Only beta has count > 1; with the descending order and a limit of 1, exactly that row
        // comes back.
        List<DemoRow> rows = db.queryList(DemoRow.class, "count > 1", "_id DESC", 1);
        assertEquals(1, rows.size());
        DemoRow read = rows.get(0);
        assertEquals(second.id, read.id);
        assertEquals("beta", read.name);
        assertEquals(7, read.count);
        assertEquals(2.25, read.ratio, 0);
        assertEquals(2, db.countByClass(DemoRow.class));
        // After alpha is deleted, one row is left, and it matches " count > 1 " despite the spaces
        // around the condition.
        assertEquals(1, db.delete("demo_row", "name = ?", new String[]{"alpha"}));
        assertEquals(1, db.countRows("demo_row", " count > 1 "));

        IntRow small = new IntRow(); // an int key cannot take the new rowid; the insert still counts
        small.name = "gamma";
        assertEquals(1, db.insert(small));
        assertEquals(1, db.countByClass(IntRow.class));
    }

    @Test
    public void existingTableGetsTheMissingColumns() {
        DbTemplate db = new DbTemplate(RuntimeEnvironment.getApplication(), "entity_alter.db");
        // The table already exists with just a name column and one row.
        assertTrue(db.exec("CREATE TABLE demo_row (name TEXT)"));
        assertTrue(db.exec("INSERT INTO demo_row (name) VALUES ('old')"));
        // Here ensureTable only adds count and ratio, leaving _id out.
        assertTrue(db.ensureTable(DemoRow.class));
        // a primary key cannot be added to an existing table
        assertEquals("{count=INTEGER, name=TEXT, ratio=REAL}", columns(db).toString());
        assertEquals(1, db.insert(row("new", 3, 1.5)));

        // Passing 0 as the last argument returns both rows; ordered by name, "new" comes before
        // "old".
        List<DemoRow> rows = db.queryList(DemoRow.class, null, "name", 0);
        assertEquals(2, rows.size());
        assertEquals("old", rows.get(1).name);
        // The old row never had a count value, and it reads back as 0.
        assertEquals(0, rows.get(1).count);
        assertEquals(3, rows.get(0).count);
    }
}
