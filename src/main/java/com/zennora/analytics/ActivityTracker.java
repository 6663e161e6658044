/*
 * Turns activity resume and pause callbacks into per-activity durations and app-level foreground
 * and background transitions for registered SessionListeners. Each resume records start times
 * under a name#hash key and raises a resumed count; each pause looks those times up, reports the
 * duration and lowers the count. Transitions are posted to a main-looper handler with a 300 ms
 * delay, and scheduling one transition removes the opposite pending message. Timestamps are also
 * written to the session store so that, at the next cold start, a session left open by the
 * previous run can be reported as an abnormal background.
 */
package com.zennora.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Iterated on each event; a listener only sees events dispatched after it is added.
     */
    final List<SessionListener> listeners = new ArrayList<>();
    private SpTimeStore sessionStore;

    /** 是否为应用冷启动 */
    private boolean firstForeground = true;

    /**
     * Number of resumed, non-ignored activities; reset to 0 if a pause arrives without a matching
     * resume.
     */
    private int resumedCount;

    private Handler handler;
    /**
     * True from when a foreground message is queued until a background message is queued, so extra
     * resumes do not reschedule foreground and a pause schedules background only after a
     * foreground.
     */
    private boolean transitionPending;

    /**
     * Captured at scheduling time and read when the delayed message fires, so reported times are
     * those of the resume or pause that scheduled it, not of the dispatch.
     */
    private long pendingStartTs;
    private long pendingLeaveTs;

    private long pendingStartElapsed;
    private long pendingLeaveElapsed;

    /**
     * Both stay 0 until the first foreground dispatch, which suppresses onBackground before then.
     */
    private long foregroundStartTs;
    private long foregroundStartElapsed;

    /**
     * Keyed by buildKey, so two instances of the same activity class are tracked separately;
     * entries are removed on pause.
     */
    private final Map<String, Long> resumeTimestamps = new HashMap<>();
    private final Map<String, Long> resumeElapsed = new HashMap<>();


    ActivityTracker(SpTimeStore store) {
        sessionStore = store;
        // Main-looper handler, so transitions are always dispatched on the main thread.
        handler = new Handler(Looper.getMainLooper(), new ForegroundMessageHandler());

        // init resume data
        if (Analytics.hasPendingResume) {
            // Replays a resume recorded before this tracker existed; listeners are still empty
            // here, so only the count, stored times and the foreground message are affected.
            trackResume(Analytics.pendingActivityName, Analytics.pendingActivityHash);
        }
    }

    class ForegroundMessageHandler implements Handler.Callback {

        private ForegroundMessageHandler() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            // what 0 means switch to foreground, what 1 switch to background.
            dispatchForeground(msg.what == 0);
            return true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    private synchronized void scheduleForeground(long startTs, long startElapsed) {
        // Counted even when a transition is already pending, so a second activity resumed while
        // the first is still resumed raises the count to 2.
        resumedCount++;
        if (transitionPending) {
            return;
        }

        pendingStartTs = startTs;
        pendingStartElapsed = startElapsed;
        transitionPending = true;
        // Removing message 1 cancels a background switch still waiting from a pause under 300 ms
        // ago, so a pause followed quickly by a resume produces no onBackground.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(0, 300L);
    }

    private synchronized void scheduleBackground(long leaveTs, long leaveElapsed) {
        // Background is scheduled only when the last resumed activity pauses; e.g. 2 to 1 returns
        // here, 1 to 0 continues.
        resumedCount--;
        if (resumedCount > 0) {
            return;
        } else if (resumedCount < 0) {
            // 出现在启动时前台没有activity的情况
            AgentLogger.error("#lifecycle# ActivityLifecycleCallbacks must be register before activity on resume!!!");
            resumedCount = 0;
        }

        // Skips when no foreground was scheduled since the last background, so repeated pauses
        // cannot queue a second background message.
        if (!transitionPending) {
            return;
        }

        pendingLeaveTs = leaveTs;
        pendingLeaveElapsed = leaveElapsed;
        transitionPending = false;
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(1, 300L);
    }

    protected void dispatchForeground(boolean leaveBackground) {
        if (leaveBackground) {
            foregroundStartTs = pendingStartTs;
            foregroundStartElapsed = pendingStartElapsed;

            sessionStore.saveOpenTimesAsync(foregroundStartTs, foregroundStartElapsed);
            AgentLogger.debug("#lifecycle# [onSwitchToForeground] openTs[%s] isBoot[%s]", foregroundStartTs, firstForeground);
            for (SessionListener listener : listeners) {
                listener.onForeground(foregroundStartTs, firstForeground);
            }

            // 需要在通知完监听器后，设置该变量为false
            firstForeground = false;

        } else {

            long leaveTs = pendingLeaveTs;
            long leaveElapsed = pendingLeaveElapsed;

            // Uses elapsed realtime, unaffected by wall-clock changes; e.g. a start of 10000 and a
            // leave of 70000 give 60000 ms. Nothing is reported before the first foreground
            // dispatch.
            if (foregroundStartTs > 0 && foregroundStartElapsed > 0) {
                AgentLogger.debug("#lifecycle# [onSwitchToBackground] openTs[%s] leaveTs[%s] duration[%s]", foregroundStartTs, leaveTs, (leaveElapsed - foregroundStartElapsed));
                for (SessionListener listener : listeners) {
                    listener.onBackground(foregroundStartTs, leaveTs, leaveElapsed - foregroundStartElapsed);
                }
                // Stored times are cleared only when a background was actually reported.
                sessionStore.clearAll();
            }
        }
    }

    private void trackResume(String name, int index) {
        // Null or empty names, such as a null canonical name, are dropped before anything is
        // counted.
        if (TextUtils.isEmpty(name)) {
            return;
        }

        // On the first resume of the process, times stored by an earlier run are examined before
        // new ones are written.
        if (firstForeground && sessionStore.hasValidTimes()) {
            // 在冷启动时
            Pair<Long, Long> leaveTimes = sessionStore.loadTimes();
            Pair<Long, Long> openTimes = sessionStore.loadOpenTimes();
            // Reported only when the stored open wall-clock time is positive and differs from the
            // other stored time; duration is the difference of the elapsed values, e.g. 90000 -
            // 30000 = 60000 ms.
            if (openTimes.first > 0 && !leaveTimes.first.equals(openTimes.first)) {
                long duration = leaveTimes.second - openTimes.second;
                AgentLogger.debug("#lifecycle# [onSwitchToBackground(abnormal)] lastOpenTs[%s] lastLeaveTs[%s] duration[%s]", openTimes.first, leaveTimes.first, duration);
                for (SessionListener listener : listeners) {
                    listener.onAbnormalBackground(openTimes.first, leaveTimes.first, duration);
                }
            }
            // Cleared whether or not anything was reported.
            sessionStore.clearAll();
        }

        // Any exception, including one thrown by a listener, ends the method silently and skips
        // the remaining steps, such as scheduling the foreground switch.
        try {
            final long startTs = System.currentTimeMillis();
            final long startElapsed = SystemClock.elapsedRealtime();
            AgentLogger.verbose("#lifecycle# [onResumed] %s#%s startTs[%s]", name, index, startTs);
            final String cacheKey = buildKey(name, index);
            resumeTimestamps.put(cacheKey, startTs);
            resumeElapsed.put(cacheKey, startElapsed);

            for (SessionListener listener : listeners) {
                listener.onResumed(name, index, startTs);
            }
            // Listeners hear onResumed before the transition is scheduled; the foreground event
            // follows at least 300 ms later.
            scheduleForeground(startTs, startElapsed);
            sessionStore.saveTimesAsync(startTs, startElapsed);
        } catch (Throwable t) {
            // ignored
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The same filter check runs on pause, keeping both sides of an ignored activity out of
        // the count.
        if (activity == null || ActivityIgnoreFilter.shouldIgnoreActivity(activity)) {
            return;
        }

        trackResume(activity.getClass().getCanonicalName(), activity.hashCode());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == null || ActivityIgnoreFilter.shouldIgnoreActivity(activity)) {
            return;
        }

        try {
            String name = getActivityName(activity);
            int index = activity.hashCode();

            final String key = buildKey(name, index);
            final long endTs = System.currentTimeMillis();
            final long endElapsed = SystemClock.elapsedRealtime();
            Long startTs = resumeTimestamps.remove(key);
            // A pause with no recorded resume reports a start time of -1.
            if (startTs == null) {
                AgentLogger.warn("#lifecycle# No onResumed activity is found for onPaused, may be ActivityLifecycleCallbacks is not register before activity on resume.");
                startTs = -1L;
            }

            Long startElapsed = resumeElapsed.remove(key);
            long duration = 0;
            // Duration stays 0 without a recorded resume; e.g. resumed at elapsed 5000 and paused
            // at 8000 gives 3000.
            if (startElapsed != null && endElapsed != 0) {
                duration = endElapsed - startElapsed;
            }
            AgentLogger.verbose("#lifecycle# [onPaused] %s startTs[%s] endTs[%s]", key, startTs, endTs);
            for (SessionListener listener : listeners) {
                listener.onPaused(name, index, startTs, endTs, duration);
            }
            // Scheduled after listeners see onPaused; the stored time then marks the latest pause.
            scheduleBackground(endTs, endElapsed);
            sessionStore.saveTimesAsync(endTs, endElapsed);
        } catch (Throwable t) {
            // ignored
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Unlike resume and pause, destruction is reported for every activity, including ones the
        // ignore filter skips.
        if (activity == null) {
            return;
        }

        for (SessionListener listener : listeners) {
            listener.onDestroyed(getActivityName(activity), activity.hashCode());
        }
    }

    private String getActivityName(Activity activity) {
        return activity.getClass().getCanonicalName();
    }

    private String buildKey(final String name, int index) {
        // e.g. MainActivity's canonical name plus "#12345"; distinct instances get distinct keys
        // only as far as their hash codes differ.
        return name + "#" + index;
    }
}
