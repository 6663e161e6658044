/*
 * Shares one writable SQLiteDatabase across calls and closes it once it has sat idle. Each
 * getWritableDatabase call raises a counter, and each scheduleClose call with the same handle
 * lowers it. When the count reaches zero, an IdleCloser task is scheduled; it closes the database
 * only if nobody has opened it again in the meantime. forceClose drops the handle at once after
 * errors. Open, create and upgrade events go to the DbCallback when one is given.
 */
package com.zennora.analytics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

class DbHelper extends SQLiteOpenHelper {

    private DbTemplate.DbCallback callback;

    private SQLiteDatabase database;

    private Future<?> closeFuture;

    private AtomicInteger openCount = new AtomicInteger();

    private IdleCloser idleCloser = new IdleCloser();

    DbHelper(Context context, String name, DbTemplate.DbCallback callback) {
        // Schema version 2 with no cursor factory; without a callback, onCreate and onUpgrade do
        // nothing.
        super(context, name, null, 2);
        this.callback = callback;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (this.callback != null) {
            this.callback.onOpen(db);
        } else {
            Cursor cursor = null;
            try {
                // Without a callback, the journal mode is set to DELETE on every open; a failure
                // is only logged, so opening still completes.
                cursor = db.rawQuery("PRAGMA journal_mode=DELETE", null);
                // The query runs only when the cursor is first read.
                cursor.moveToFirst();
            } catch (Throwable e) {
                AgentLogger.debug(e, "set delete mode error");
            } finally {
                closeCursor(cursor);
            }

            super.onOpen(db);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (callback != null) {
            this.callback.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (callback != null) {
            this.callback.onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        try {
            if (null == database) {
                database = super.getWritableDatabase();
            }
            if (null == database) {
                AgentLogger.critical( "getWritableDatabase return null");
            }
            openCount.incrementAndGet();
        } catch (Throwable e) {
            AgentLogger.error(e, "getWritableDb error");
        }
        return database;
    }

    synchronized void scheduleClose(SQLiteDatabase db) {
        try {
            // Only a release of the current handle counts. A handle from before forceClose no
            // longer matches, so its release is ignored and cannot lower the count for live
            // callers.
            if (null != db && db == database && openCount.decrementAndGet() == 0) {
                if (closeFuture != null) {
                    // Cancelling the pending closer restarts the 30-second wait, so a burst of
                    // calls keeps the database open.
                    closeFuture.cancel(false);
                }
                closeFuture = TaskScheduler.getInstance().reschedule(null, idleCloser, 30 * 1000);
            }
        } catch (Throwable e) {
            AgentLogger.info(e, "close db error");
        }
    }


    synchronized void forceClose() {
        if (null != database) {
            // Outstanding opens are discarded; their later scheduleClose calls see a different
            // handle and change nothing.
            openCount.set(0);
            try {
                database.close();
            } catch (Throwable e) {
                AgentLogger.error(e);
            }
            database = null;
        }
    }

    void closeCursor(Cursor cursor) {
        try {
            if (null != cursor) {
                cursor.close();
            }
        } catch (Throwable e) {
            AgentLogger.info(e, "close cursor error");
        }
    }

    // Closes the database once no caller holds it any more
    class IdleCloser implements Runnable {
        private IdleCloser() {
        }

        @Override
        public void run() {
            synchronized (DbHelper.this) {
                // The check is repeated under the helper lock because a caller may have reopened
                // the database after the close was scheduled.
                if (openCount.get() == 0 && null != database) {
                    database.close();
                    database = null;
                }
            }
        }
    }


}
