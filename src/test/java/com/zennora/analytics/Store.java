/*
 * Reads back, for tests, the events the agent wrote to the SQLite file wkagent_ce.db. rows selects
 * one id's rows ordered by column _d. await polls rows while idle advances the main looper and
 * real time, and one insists on exactly one match. Every read opens the file through context(),
 * which keeps the first Application it sees, so later tests read the same file. A missing file or
 * table gives an empty list, so polling before the first event is harmless.
 */
package com.zennora.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Reads the events that the agent stored in wkagent_ce.db, table "_a". */
final class Store {
    /**
     * One stored event: sid comes from column _b, seq from _d, and ext is parsed from the JSON
     * text in _e.
     */
    static final class Row {
        String sid;
        long seq;
        JSONObject ext;
    }

    /**
     * Set by the first call to context() and never cleared, so it outlives each later test's own
     * Application.
     */
    private static Context first;

    /** The first test's application, which the agent's singletons keep. Call it from @Before. */
    static Context context() {
        if (first == null) {
            first = RuntimeEnvironment.getApplication();
        }
        return first;
    }

    /** Runs the main looper, its clock and the real one both advanced, while threads work. */
    static void idle(long millis) throws InterruptedException {
        // Steps in 50 ms slices while i takes 0, 50, 100 and so on: idle(100) runs two slices and
        // idle(120) runs three, and a millis of zero or less runs none.
        for (long i = 0; i < millis; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Sleeping in real time gives the agent's other threads time to run, which advancing
            // the shadow clock alone does not.
            Thread.sleep(50);
        }
    }

    /** The events with this id, by sequence. */
    static List<Row> rows(String funId) throws Exception {
        List<Row> rows = new ArrayList<Row>();
        String path = context().getDatabasePath("wkagent_ce.db").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
             Cursor c = db.rawQuery("SELECT _b, _d, _e FROM _a WHERE _a = ? ORDER BY _d", new String[]{funId})) {
            while (c.moveToNext()) {
                Row row = new Row();
                row.sid = c.getString(0);
                row.seq = c.getLong(1);
                String ext = c.getString(2);
                // A null or empty _e becomes an empty object, so callers can read ext without a
                // null check.
                row.ext = new JSONObject(ext == null || ext.isEmpty() ? "{}" : ext);
                rows.add(row);
            }
        } catch (SQLiteException notYet) {
            // the store makes its file and table with the first event
        }
        return rows;
    }

    /** Waits up to 5 s for at least n events with this id and returns them. */
    static List<Row> await(String funId, int n) throws Exception {
        List<Row> rows = rows(funId);
        // Rereads only while fewer than n rows exist. Each round idles 100 ms, and after 5 s of
        // wall time it returns what it has, which may be fewer than n.
        for (long end = System.currentTimeMillis() + 5000; rows.size() < n && System.currentTimeMillis() < end; ) {
            idle(100);
            rows = rows(funId);
        }
        return rows;
    }

    /** The one event with this id. */
    static Row one(String funId) throws Exception {
        List<Row> rows = await(funId, 1);
        // await returns as soon as one row exists, so a second row written later is not seen; none
        // after the wait, or several already present, fails.
        if (rows.size() != 1) {
            throw new AssertionError(rows.size() + " events " + funId);
        }
        return rows.get(0);
    }
}
