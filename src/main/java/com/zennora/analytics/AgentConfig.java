/*
 * Holds the agent's process-wide settings as static fields, which setMode fills in as a group for
 * one of four modes, and derives timing values from them. setMode also replaces the installed
 * AgentLogger trees, so a mode switch changes logging output as well as the upload, send, store
 * and report switches. The interval getters pick a fast or a normal value from the fastIntervals
 * flag. getSessionContinueMillis returns an override when one has been set.
 */
package com.zennora.analytics;

import android.util.Log;

public class AgentConfig {

    /**
     * Starts at -1, which matches no mode constant, so the first setMode call always applies its
     * settings.
     */
    static int mode = -1;

    public static final int MODE_RELEASE = 0;
    public static final int MODE_REALTIME_DEBUG = 1;
    public static final int MODE_FAST_RELEASE = 2;
    public static final int MODE_TEST_DEVELOPMENT = 3;

    public static int channel = 0;

    static boolean uploadEnabled;
    static boolean sendEnabled;
    static boolean storeEnabled;
    static boolean reportEnabled;
    static int logLevel;

    private static boolean fastIntervals = false;

    public static boolean realtimeDebug = false;

    public static boolean catchUncaughtExceptions = true;

    /**
     * -1 means no override is set, and getSessionContinueMillis then falls back to the mode's
     * default.
     */
    private static long sessionContinueMillis = -1;

    public static boolean dbFailureMock = false;

    public static String appDeviceId;

    static void setMode(int mode) {
        // Asking for the current mode returns early and leaves the planted logger trees, and any
        // fields changed since, as they are.
        if (AgentConfig.mode == mode) {
            return;
        }
        switch (mode) {
            case MODE_RELEASE:
                channel = 0;
                fastIntervals = false;
                realtimeDebug = false;
                uploadEnabled = true;
                sendEnabled = true;
                storeEnabled = true;
                reportEnabled = true;
                logLevel = Log.VERBOSE;

                // Every tree is removed before planting, so repeated mode switches do not stack
                // loggers.
                AgentLogger.uprootAll();
                AgentLogger.plant(new SimpleLogcatTree());
                AgentLogger.plant(new ErrorReportingTree());
                break;

            case MODE_REALTIME_DEBUG:
                channel = 1;
                fastIntervals = false;
                realtimeDebug = true;
                uploadEnabled = false;
                sendEnabled = false;
                storeEnabled = false;
                reportEnabled = false;
                logLevel = Log.VERBOSE;

                AgentLogger.uprootAll();
                AgentLogger.plant(new LogcatTree());
                AgentLogger.plant(new ErrorReportingTree());
                break;

            case MODE_FAST_RELEASE:
            case MODE_TEST_DEVELOPMENT:
                // Fast release uses channel 1, turns upload, send and store on, and sets log level
                // VERBOSE. Test development uses channel 2, turns all three off, and sets log
                // level 0.
                // Both use the fast intervals.
                channel = (mode == MODE_FAST_RELEASE) ? 1 : 2;
                fastIntervals = true;
                realtimeDebug = false;
                uploadEnabled = (mode == MODE_FAST_RELEASE);
                sendEnabled = (mode == MODE_FAST_RELEASE);
                storeEnabled = (mode == MODE_FAST_RELEASE);
                reportEnabled = true;
                logLevel = (mode == MODE_FAST_RELEASE) ? Log.VERBOSE : 0;

                AgentLogger.uprootAll();
                AgentLogger.plant(new AgentLogger.DebugTree());
                AgentLogger.plant(new ErrorReportingTree());
                break;
            // An unknown value changes no setting, yet the mode field is still set to it at the
            // end of the method.
            default:
                break;
        }

        AgentConfig.mode = mode;
    }

    /**
     * Returns 1000 ms in fast mode and 10000 ms otherwise.
     */
    public static long getFlushInterval() {
        return fastIntervals ? 1 * 1000 : 10 * 1000;
    }

    public static long getRetryInterval() {
        return fastIntervals ? 2 * 1000 : 60 * 1000;
    }

    /**
     * Fast mode gives 60000 ms (one minute) and other modes 1800000 ms (thirty minutes).
     * DailyReporter uses this as its trigger interval.
     */
    public static long getReportInterval() {
        return fastIntervals ? 1 * 60 * 1000 : 30 * 60 * 1000;
    }

    /**
     * Fast mode gives 900000 ms (15 minutes) and other modes 604800000 ms (seven days).
     * getExpireInterval follows the same pattern, with 600000 ms in fast mode.
     */
    public static long getSaveInterval() {
        return fastIntervals ? 15 * 60 * 1000 : 7 * 24 * 60 * 60 * 1000L;
    }

    public static long getExpireInterval() {
        return fastIntervals ? 10 * 60 * 1000 : 7 * 24 * 60 * 60 * 1000L;
    }

    /**
     * With no override, fast mode gives 10000 ms and other modes 30000 ms. After
     * setSessionContinueMillis(45000) it returns 45000 in every mode.
     */
    public static long getSessionContinueMillis() {
        if (sessionContinueMillis == -1) {
            return (fastIntervals ? 10 * 1000 : 30 * 1000);
        }
        else {
            return sessionContinueMillis;
        }
    }

    public static void setSessionContinueMillis(long millis) {
        AgentConfig.sessionContinueMillis = millis;
    }
}
