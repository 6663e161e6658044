package com.zennora.analytics;

import android.util.Log;

import java.util.regex.Pattern;

public class SimpleLogcatTree extends AgentLogger.LogTree {
    private static final Pattern STACK_SUFFIX_PATTERN = Pattern.compile("(\\$\\d+)+$");

    @Override
    protected void log(int priority, String tag, String message, Throwable throwable) {
        // Only priorities above INFO reach logcat, one level stricter than LogcatTree. ASSERT
        // goes through Log.wtf.
        if (priority > Log.INFO) {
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
                // Skips the '\n' itself. For example, a 4500-character line with no breaks is
                // logged as parts of 4000 and 500 characters.
                i++;
            }
        }
    }
}
