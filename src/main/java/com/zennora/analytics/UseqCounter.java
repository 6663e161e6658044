/*
 * Tracks how many accepted feedback uploads have happened (useq) and the sizes of the last three
 * batches, persisting them in preferences across restarts. updateCounts shifts the batch history
 * and increments useq after each accepted upload. getUseqInfo returns a snapshot for request
 * metadata. State loads lazily on first use and also from a background task at construction.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class UseqCounter {
    /**
     * Keeps the first context passed to getInstance.
     */
    private static volatile UseqCounter instance;
    private final AtomicLong useq = new AtomicLong(0);
    private final AtomicInteger count1 = new AtomicInteger(0);
    private final AtomicInteger count2 = new AtomicInteger(0);
    private final AtomicInteger count3 = new AtomicInteger(0);
    private Context context;
    private volatile SharedPreferences prefs;

    private UseqCounter(Context context) {
        this.context = context;
        TaskExecutor2.execute(new Task() {
            @Override
            public void run() {
                loadState();
            }
        });
    }

    public static UseqCounter getInstance(Context context) {
        if (instance == null) {
            synchronized (UseqCounter.class) {
                if (instance == null) {
                    instance = new UseqCounter(context);
                }
            }
        }
        return instance;
    }

    public synchronized Pair<Long, int[]> getUseqInfo() {
        loadState();
        long u = useq.get();
        // A new array on each call, so callers hold a snapshot that later updates do not change.
        int[] counts = new int[3];
        counts[0] = count1.get();
        counts[1] = count2.get();
        counts[2] = count3.get();
        return Pair.create(u, counts);
    }

    /**
     * Example: counts [10, 7, 3] with batch 5 become [5, 10, 7]; the 3 is dropped and useq goes up
     * by one.
     */
    public synchronized void updateCounts(int batchSize) {
        loadState();
        int c1 = count1.get();
        int c2 = count2.get();
        count1.set(batchSize);
        count2.set(c1);
        count3.set(c2);
        // commit runs synchronously while holding the lock, so memory and preferences stay in
        // step.
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("u", useq.addAndGet(1));
        editor.putInt("c1", batchSize);
        editor.putInt("c2", c1);
        editor.putInt("c3", c2);
        editor.commit();
        AgentLogger.debug("#useq# update useq[%s] counts[%s, %s, %s]", useq.get(), count1.get(), count2.get(), count3.get());
    }

    private SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (this) {
                if (prefs == null) {
                    prefs = context.getSharedPreferences("__wk_agent_useq_cli", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    /**
     * A useq of 0 means not loaded. After the first update it is at least 1, so loading stops;
     * until then every call rereads preferences. Sharing the instance lock keeps the constructor's
     * background load from interleaving with an update.
     */
    private synchronized boolean loadState() {
        if (useq.get() == 0) {
            SharedPreferences prefs = getPrefs();
            useq.set(prefs.getLong("u", 0));
            count1.set(prefs.getInt("c1", 0));
            count2.set(prefs.getInt("c2", 0));
            count3.set(prefs.getInt("c3", 0));
            return true;
        }
        return false;
    }
}
