/*
 * Turns ASSERT-level log calls into "$error" analytics events and sends each one through
 * AnalyticsAgent on a background task. A list of recent events filters out repeats, and a counter
 * caps how many events one tree instance sends at ten. Each ErrorEvent keeps the first message
 * line, the exception text, and the first app frame of the exception and of its direct cause.
 * toParams turns these into a map that holds only the non-empty fields.
 */
package com.zennora.analytics;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ErrorReportingTree extends AgentLogger.LogTree {
    /**
     * Recent events used for duplicate checks; log trims the oldest entry from the front once the
     * list holds more than ten.
     */
    private List<ErrorEvent> recentEvents = new ArrayList<>();
    /**
     * Counts the events handed to the executor. Nothing resets it, so after ten reports every
     * later ASSERT from this tree is ignored.
     */
    private AtomicInteger reportCount = new AtomicInteger(0);

    class ErrorEvent {
        final String tag;
        final long timestamp;
        /**
         * The hash covers the whole message and the message field only its first line, so messages
         * that differ after the first line are still distinct events.
         */
        final int messageHash;
        String cause;
        String stackTrace;
        String causeText;
        String causeStack;
        String message;

        public ErrorEvent(String msg, String tag, Throwable ex) {
            this.tag = tag;
            this.timestamp = System.currentTimeMillis();
            this.messageHash = msg.hashCode();
            if (ex != null) {
                this.cause = ex.toString();
                StackTraceElement first = findAppElement(ex.getStackTrace());
                if (first != null) {
                    this.stackTrace = first.toString();
                }
                Throwable cause = ex.getCause();
                if (cause != null) {
                    this.causeText = cause.toString();
                    StackTraceElement causeFirst = findAppElement(cause.getStackTrace());
                    if (causeFirst != null) {
                        this.causeStack = causeFirst.toString();
                    }
                }
            }
            if (!TextUtils.isEmpty(msg)) {
                // Only the first line is kept, so a message "boom\nat x" reports msg as "boom".
                String[] lines = msg.split("\n");
                if (lines.length > 0) {
                    this.message = lines[0];
                }
            }
        }

        Map<String, String> toParams() {
            Map<String, String> map = new HashMap<>();
            if (!TextUtils.isEmpty(this.tag)) {
                map.put("tag", this.tag);
            }
            if (!TextUtils.isEmpty(this.message)) {
                map.put("msg", this.message);
            }
            if (!TextUtils.isEmpty(this.cause)) {
                map.put("cause", this.cause);
            }
            if (!TextUtils.isEmpty(this.stackTrace)) {
                map.put("stack", this.stackTrace);
            }
            if (!TextUtils.isEmpty(this.causeText)) {
                map.put("caused_by", this.causeText);
            }
            if (!TextUtils.isEmpty(this.causeStack)) {
                map.put("caused_by_stack", this.causeStack);
            }
            return map;
        }

        /** Returns the first frame from the app's own packages, else the top frame. */
        private StackTraceElement findAppElement(StackTraceElement[] elements) {
            if (elements == null || elements.length <= 0) {
                return null;
            }
            StackTraceElement ret = elements[0];
            for (StackTraceElement e : elements) {
                // Matches by class-name prefix, so any class whose name starts with this package
                // prefix counts as an app frame.
                if (e.getClassName().startsWith("com.zennora")) {
                    return e;
                }
            }
            return ret;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Timestamp and exception fields are left out, so the same tag and message with a
            // different exception still counts as a duplicate.
            if (o == null || !(o instanceof ErrorEvent)) {
                return false;
            }
            ErrorEvent event = (ErrorEvent) o;
            if (this.tag == null) {
                if (event.tag != null) {
                    return false;
                }
            } else if (!this.tag.equals(event.tag)) {
                return false;
            }
            if (this.messageHash != event.messageHash) {
                return false;
            }
            if (this.message == null) {
                if (event.message != null) {
                    return false;
                }
            } else if (!this.message.equals(event.message)) {
                return false;
            }
            return true;
        }
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable throwable) {
        if (priority == Log.ASSERT) {
            final ErrorEvent current = new ErrorEvent(message, tag, throwable);
            // The duplicate check comes before the cap, so a repeated event does not use up one of
            // the ten reports.
            if (isDuplicate(current)) {
                AgentLogger.debug("this error event has already reported, ignore it");
            } else if (this.reportCount.get() >= 10) {
                AgentLogger.debug("report times run out, ignore this error");
            } else {
                this.reportCount.incrementAndGet();
                // The size is checked before adding, so the list reaches eleven entries before the
                // oldest is removed.
                if (this.recentEvents.size() > 10) {
                    this.recentEvents.remove(0);
                }
                this.recentEvents.add(current);
                // The event's creation timestamp is passed rather than the time the task runs, so
                // a delay in the executor does not shift the recorded time.
                TaskExecutor2.execute(new Task() {
                    @Override
                    public void run() {
                        AnalyticsAgent.getInstance().recordEvent("$error", current.toParams(), null, current.timestamp);
                    }
                });
            }
        }
    }

    private boolean isDuplicate(ErrorEvent event) {
        for (ErrorEvent member : this.recentEvents) {
            if (member.equals(event)) {
                return true;
            }
        }
        return false;
    }
}
