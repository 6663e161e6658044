package com.zennora.analytics;

import android.content.Context;

/**
 * App lifecycle tracking: each trigger saves the current times as the last-seen pair, so that a
 * process killed without a pause still leaves them for the abnormal background report at the next
 * cold start.
 */
public final class LifecycleTracker implements Triggerable {
    private static final LifecycleTracker INSTANCE = new LifecycleTracker();

    private volatile boolean initialized = false;

    private LifecycleTracker() {
    }

    public static LifecycleTracker getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        initialized = true;
    }

    @Override
    public void trigger(TriggerManager.TriggerPolicy policy) {
        try {
            Analytics.getInstance().reportAppLeave();
        } catch (Throwable t) {
            // Analytics not yet initialized: nothing to save.
            AgentLogger.e(t);
        }
    }

    @Override
    public boolean canTrigger() {
        return initialized;
    }
}
