/*
 * Callbacks that ActivityTracker invokes for per-activity resume, pause and destroy, and for app
 * foreground, background and abnormal background transitions.
 */
package com.zennora.analytics;

public interface SessionListener {
    /**
     * 在触发onForeground事件后的前台停留时长超过设定的阈值后会上报onForeground事件
     *
     * @param foregroundTimestamp
     * @param fromColdStart true表示应用冷启动
     */
    void onForeground(long foregroundTimestamp, boolean fromColdStart);

    /**
     * 退到后台时上报事件
     *
     * @param lastOpenTimestamp
     * @param lastLeaveTimestamp
     * @param duration
     */
    void onBackground(long lastOpenTimestamp, long lastLeaveTimestamp, long duration);
    
    void onDestroyed(String name, int index);

    void onResumed(String name, int index, long startTime);

    /**
     * startTime is -1 when no resume was recorded; duration is in elapsed milliseconds, 0 when
     * unknown.
     */
    void onPaused(String name, int index, long startTime, long endTime, long duration);

    /**
     * Reported at a cold start from times stored by an earlier run.
     */
    void onAbnormalBackground(long lastOpenTimestamp, long lastLeaveTimestamp, long duration);
}
