/*
 * Persists two timestamp pairs, each a time plus a boot time, in a private SharedPreferences file.
 * Values that were never saved come back as -1. Asynchronous saves go through an executor with at
 * most one thread, which ends after 60 idle seconds, so they run one at a time in the order
 * submitted. The instance and its preferences are created lazily with double-checked locking.
 * hasValidTimes reports whether both pairs have been stored.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class SpTimeStore {

    private static SpTimeStore instance;
    private static ExecutorService executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * The first caller's context is kept for the life of the process; contexts passed later are
     * ignored.
     */
    static SpTimeStore getInstance(Context context) {
        if (null == instance) {
            synchronized (SpTimeStore.class) {
                if (null == instance) {
                    instance = new SpTimeStore(context);
                }
            }
        }
        return instance;
    }

    private Context context;

    private SpTimeStore(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs;

    /**
     * The preferences file is opened on first use, not in the constructor.
     */
    private SharedPreferences getPrefs() {
        if (null == prefs) {
            synchronized (SpTimeStore.class) {
                if (null == prefs) {
                    prefs = context.getSharedPreferences("__wk_agent___l", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    void saveOpenTimesAsync(final long time, final long bootTime) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences.Editor edit = getPrefs().edit();
                    edit.putLong("__ob", bootTime);
                    edit.putLong("__o", time);
                    // commit blocks until the write is done, but on the executor thread, not the
                    // caller's. Errors are swallowed, so a failed save leaves the previous values.
                    edit.commit();
                } catch (Throwable e) {
                }
            }
        });
    }

    Pair<Long, Long> loadOpenTimes() {
        // first is the time and second the boot time, and each is -1 until it has been saved.
        long lastTime = getPrefs().getLong("__o", -1);
        long lastBootTime = getPrefs().getLong("__ob", -1);
        return Pair.create(lastTime, lastBootTime);
    }

    void saveTimesAsync(final long time, final long bootTime) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveTimes(time, bootTime);
            }
        });
    }

    /**
     * Runs on the caller's thread and blocks until commit finishes; saveTimesAsync queues the same
     * write instead.
     */
    void saveTimes(final long time, final long bootTime) {
        try {
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.putLong("__a", time);
            edit.putLong("__ab", bootTime);
            edit.commit();
        } catch (Throwable e) {
        }
    }

    Pair<Long, Long> loadTimes() {
        long lastTime = getPrefs().getLong("__a", -1);
        long lastBootTime = getPrefs().getLong("__ab", -1);
        return Pair.create(lastTime, lastBootTime);
    }


    /**
     * Removes every key in the file. Reads see the cleared state at once while apply writes in the
     * background, but a save still queued on the executor can run afterwards and store its values
     * again.
     */
    void clearAll() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.clear();
        edit.apply();
    }

    boolean hasValidTimes() {
        // Only the time halves are checked. For example, after saveTimes alone the open time is
        // still -1, so the result is false.
        return loadTimes().first != -1 && loadOpenTimes().first != -1;
    }

}
