/*
 * Issues an increasing event sequence number that continues across restarts, because each new
 * value is saved to preferences. init must run before nextSeq, since the preferences come from the
 * stored context.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicLong;

public final class EventSequence {
    private static final EventSequence INSTANCE = new EventSequence();
    private Context context;
    private boolean initialized = false;
    private final AtomicLong seq = new AtomicLong(0);
    private volatile SharedPreferences prefs;

    private EventSequence() {
    }

    public static EventSequence getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (!initialized) {
            this.context = context;
            // Loading is asynchronous, but nextSeq also loads while the counter is 0, so an early
            // call still continues from the saved value.
            loadSeq();
            initialized = true;
        }
    }

    private SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (this) {
                if (prefs == null) {
                    prefs = context.getSharedPreferences("__wk_agent_event_seq", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    public synchronized long nextSeq() {
        // Zero means not loaded yet. Example: a saved value of 41 makes the next number 42.
        if (seq.get() == 0) {
            seq.set(getPrefs().getLong("current", 0));
            AgentLogger.debug("#seq# get seq[%s] from sp", seq.get());
        }
        long nextSeq = seq.addAndGet(1);
        AgentLogger.debug("#seq# new seq[%s]", nextSeq);
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("current", nextSeq);
        // commit writes synchronously while holding the lock, so the stored value is current
        // before the number is returned.
        editor.commit();
        return nextSeq;
    }

    private synchronized void loadSeq() {
        TaskExecutor2.execute(new Task() {
            @Override
            public void run() {
                // compareAndSet leaves the counter alone if nextSeq has already loaded and
                // advanced it.
                seq.compareAndSet(0, getPrefs().getLong("current", 0));
            }
        });
    }
}
