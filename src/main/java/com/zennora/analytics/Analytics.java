/*
 * Entry point: initialize creates one instance per process, which registers an ActivityTracker for
 * lifecycle callbacks and installs the crash handler; getInstance then gives access to adding
 * listeners and saving a leave time.
 */
package com.zennora.analytics;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

/**
 * 数据分析
 * <p>
 * 包括生命周期跟踪：App进入前台、退到后台，Activity停留时长
 */
public class Analytics {
    private static volatile Analytics instance;

    private Context appContext;
    private ActivityTracker activityTracker;

    /**
     * Read by the ActivityTracker constructor to replay a resume, so they must be set before
     * initialize to take effect.
     */
    static boolean hasPendingResume = false;
    static String pendingActivityName;
    static int pendingActivityHash;

    private Analytics(Application application) {
        appContext = application.getApplicationContext();
        activityTracker = new ActivityTracker(SpTimeStore.getInstance(appContext));
        CrashHandler.getInstance().install(appContext);
        application.registerActivityLifecycleCallbacks(activityTracker);
    }

    /**
     * 获取分析器实例
     */
    public static Analytics getInstance() {
        if (instance == null) {
            throw new IllegalStateException("#lifecycle# Must be initialized before getInstance");
        }
        return instance;
    }

    public static void initialize(Application application) {
        initialize(application, true);
    }

    public static void initialize(Application application, boolean useWindowCheck) {
        // A null application is only logged; construction then calls getApplicationContext on it
        // and throws.
        if (application == null) {
            AgentLogger.error("#lifecycle# Argument application is null when initialize!");
        }

        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics(application);
                    // Set only on the first initialize; later calls with a different value change
                    // nothing.
                    ActivityIgnoreFilter.useWindowCheck = useWindowCheck;
                }
            }
        }
    }

    public void addListener(SessionListener listener) {
        activityTracker.listeners.add(listener);
    }

    public void reportAppLeave() {
        // Uses saveTimes rather than the async variant the tracker uses, with current wall-clock
        // and elapsed values.
        SpTimeStore.getInstance(appContext).saveTimes(System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }
}
