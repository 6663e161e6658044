package com.zennora.analytics;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's one logger: each call goes to every planted tree. Priorities are Android's, 2
 * (verbose) to 7 (assert); calls below the level set by setLevel are dropped.
 */
public final class AgentLogger {
    private static final String TAG = "WkAnalytics";
    private static final List<LogTree> trees = new CopyOnWriteArrayList<LogTree>();
    private static volatile int level = 0;

    private AgentLogger() {
    }

    /**
     * One output of the logger. A tree whose getTag() is not null logs under that tag.
     */
    public abstract static class LogTree {
        protected abstract void log(int priority, String tag, String message, Throwable t);

        String getTag() {
            return null;
        }
    }

    /**
     * Writes every priority to logcat.
     */
    public static class DebugTree extends LogTree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            Log.println(priority, tag, message);
        }
    }

    public static void plant(LogTree tree) {
        trees.add(tree);
    }

    public static void uprootAll() {
        trees.clear();
    }

    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    private static void println(int priority, String tag, Throwable t, String format, Object... args) {
        if (priority < level || trees.isEmpty()) {
            return;
        }
        String message = format == null ? "" : format;
        if (args != null && args.length > 0 && format != null) {
            try {
                message = String.format(format, args);
            } catch (Throwable ignored) {
                // A malformed format is logged as it is.
            }
        }
        if (t != null) {
            String stack = Log.getStackTraceString(t);
            message = message.length() == 0 ? stack : message + "\n" + stack;
        }
        for (LogTree tree : trees) {
            String treeTag = tree.getTag();
            tree.log(priority, treeTag != null ? treeTag : tag, message, t);
        }
    }

    public static void verbose(String format, Object... args) {
        println(Log.VERBOSE, TAG, null, format, args);
    }

    public static void trace(String format, Object... args) {
        println(Log.VERBOSE, TAG, null, format, args);
    }

    public static void debug(String format, Object... args) {
        println(Log.DEBUG, TAG, null, format, args);
    }

    public static void debug(Throwable t, String format, Object... args) {
        println(Log.DEBUG, TAG, t, format, args);
    }

    public static void debug(Throwable t) {
        println(Log.DEBUG, TAG, t, null);
    }

    public static void d(String format, Object... args) {
        println(Log.DEBUG, TAG, null, format, args);
    }

    public static void d(Throwable t) {
        println(Log.DEBUG, TAG, t, null);
    }

    public static void debugError(Throwable t) {
        println(Log.DEBUG, TAG, t, null);
    }

    public static void log(String format, Object... args) {
        println(Log.DEBUG, TAG, null, format, args);
    }

    public static void logMessage(String message) {
        println(Log.DEBUG, TAG, null, message);
    }

    public static void logFormatted(String format, Object... args) {
        println(Log.DEBUG, TAG, null, format, args);
    }

    public static void info(String format, Object... args) {
        println(Log.INFO, TAG, null, format, args);
    }

    public static void info(Throwable t, String format, Object... args) {
        println(Log.INFO, TAG, t, format, args);
    }

    public static void warn(String format, Object... args) {
        println(Log.WARN, TAG, null, format, args);
    }

    public static void warn(Throwable t, String format, Object... args) {
        println(Log.WARN, TAG, t, format, args);
    }

    public static void w(String format, Object... args) {
        println(Log.WARN, TAG, null, format, args);
    }

    public static void logWarning(String message) {
        println(Log.WARN, TAG, null, message);
    }

    public static void error(String format, Object... args) {
        println(Log.ERROR, TAG, null, format, args);
    }

    public static void error(Throwable t, String format, Object... args) {
        println(Log.ERROR, TAG, t, format, args);
    }

    public static void error(Throwable t) {
        println(Log.ERROR, TAG, t, null);
    }

    public static void errorf(String format, Object... args) {
        println(Log.ERROR, TAG, null, format, args);
    }

    public static void e(Throwable t) {
        println(Log.ERROR, TAG, t, null);
    }

    public static void log(Throwable t) {
        println(Log.ERROR, TAG, t, null);
    }

    public static void logError(Throwable t) {
        println(Log.ERROR, TAG, t, null);
    }

    public static void logError(Throwable t, String message) {
        println(Log.ERROR, TAG, t, message);
    }

    public static void logErrorWithMessage(Throwable t, String message) {
        println(Log.ERROR, TAG, t, message);
    }

    public static void logErrorMessage(String message) {
        println(Log.ERROR, TAG, null, message);
    }

    public static void logException(Throwable t) {
        println(Log.ERROR, TAG, t, null);
    }

    public static void logThrowable(Throwable t) {
        println(Log.ERROR, TAG, t, null);
    }

    public static void fatal(String format, Object... args) {
        println(Log.ASSERT, TAG, null, format, args);
    }

    public static void critical(String format, Object... args) {
        println(Log.ASSERT, TAG, null, format, args);
    }

    /**
     * Logs at 7 under the given tag, which ErrorReportingTree turns into an "$error" event.
     */
    public static void reportException(Throwable t, String tag) {
        println(Log.ASSERT, tag, t, null);
    }
}
