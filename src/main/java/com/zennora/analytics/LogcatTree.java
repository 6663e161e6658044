package com.zennora.analytics;

import android.util.Log;

public class LogcatTree extends AgentLogger.LogTree {
    @Override
    protected void log(int priority, String tag, String message, Throwable throwable) {
        // Only priorities above DEBUG reach logcat. ASSERT goes through Log.wtf, and the others
        // through Log.println.
        if (priority > Log.DEBUG) {
            int length = message.length();
            if (length < 4000) {
                if (priority == Log.ASSERT) {
                    Log.wtf(tag, message);
                    return;
                } else {
                    Log.println(priority, tag, message);
                    return;
                }
            }
            // split long messages at line breaks, and lines into chunks of at most 4000 chars
            int i = 0;
            while (i < length) {
                int newline = message.indexOf('\n', i);
                if (newline == -1) {
                    newline = length;
                }
                do {
                    int end = Math.min(newline, i + 4000);
                    String part = message.substring(i, end);
                    if (priority == Log.ASSERT) {
                        Log.wtf(tag, part);
                    } else {
                        Log.println(priority, tag, part);
                    }
                    i = end;
                } while (i < newline);
                // Skips the '\n' itself. A 9000-character line with no breaks is logged as parts
                // of 4000, 4000 and 1000 characters.
                i++;
            }
        }
    }

    @Override
    final String getTag() {
        // Fixed tag for this tree, whatever tag the caller gives.
        return "WkAnalytics";
    }
}
