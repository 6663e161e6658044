/*
 * Tracks app sessions across foreground and background changes and across process restarts. A
 * singleton keeps the current session id and last-active time in memory and mirrors them, with the
 * session start time, into a private SharedPreferences file. init must run first; before that,
 * onResume and onPause only log, and getSessionId returns a fixed placeholder. onResume closes the
 * old session and opens a new one when no id exists or the app has been inactive longer than
 * AgentConfig's continue period; onPause and onResume both refresh the last-active time. Closing
 * records a "sessione" event, and opening saves a "sessions" record through ReportManager.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 *  <p>该工具类做会话管理</p>
 */
public final class SessionManager {

    private static final SessionManager instance = new SessionManager();

    private boolean initialized = false;

    private Context context;

    /**
     * An empty string means nothing is cached in memory; getCurrentSessionId then falls back to
     * the stored value.
     */
    private final AtomicReference<String> currentSessionId = new AtomicReference<String>("");
    private final AtomicReference<String> lastSessionId = new AtomicReference<String>("");
    /**
     * -1 means unknown or closed, and the same -1 is stored when a session is flushed.
     */
    private final AtomicLong lastActiveTime = new AtomicLong(-1);
    /**
     * True between onResume and onPause. While it is true, sessions never expire and the startup
     * flush is skipped.
     */
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    /**
     * Marks only the first "sessions" record of this process with "isBoot".
     */
    private boolean firstPage = true;
    /**
     * Stays -1 until the background load finishes; a session opened earlier gets no "rc" tag.
     */
    private int bootCount = -1;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public synchronized void init(Context ctx) {

        if (!initialized) {
            this.context = ctx;
            // Closes a session left by an earlier run on a background thread, ending it at its
            // stored last-active time, unless a resume has taken it up first.
            restoreSession();
            loadBootCount(ctx);
            initialized = true;
        }
    }

    private void loadBootCount(final Context ctx) {
        TaskExecutor2.execute(new Task() {
            @Override
            public void run() {
                DataStore storage = DataStore.getInstance(ctx);
                bootCount = storage.getEventCount();
            }
        });
    }

    private volatile SharedPreferences prefs = null;

    /**
     * Double-checked lazy creation on a volatile field; it needs the context that init stores.
     */
    private SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (this) {
                if (prefs == null) {
                    // 第一个参数，文件名称，第二个参数，仅允许本应用访问
                    prefs = context.getSharedPreferences("__wk_agent_session",
                            Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    public void onResume(String pageName) {
        if (!initialized) {

            Log.e("WkAnalyticsAgent", "WkAnalyticsAgent not initialize!!！");
            return;
        }

        // Runs before resumed is set, so expiry is still judged from the time of the last pause.
        trackPage(pageName, false);

        resumed.set(true);
        updateLastActive();
        ReportManager.getInstance(context).onResume();
    }

    public synchronized void updateLastActive() {
        lastActiveTime.set(System.currentTimeMillis());
        saveLastActive(lastActiveTime.get());
    }

    public void onPause() {
        if (!initialized) {
            Log.e("WkAnalyticsAgent", "WkAnalyticsAgent not initialize!!！");
            return;
        }

        // Last-active is written before resumed is cleared, so the expiry period counts from this
        // pause.
        ReportManager.getInstance(context).onPause();

        updateLastActive();
        resumed.set(false);
    }

    public synchronized String getSessionId() {
        String result;

        if (!initialized) {
            Log.e("WkAnalyticsAgent", "WkAnalyticsAgent not initialize!!！");
            // Both placeholders have the same 32-character width as a real session id.
            result = "99999999999999999999999999999999";
        } else {

            result = getCurrentSessionId();

            if (TextUtils.isEmpty(result)) {
                result = "00000000000000000000000000000000";
            }
        }

        return result;
    }

    public synchronized void endSession() {
        flushSession(true);
    }

    private void restoreSession() {
        TaskExecutor2.execute(new Task() {
            @Override
            public void run() {
                // A session that a resume has already taken up again stays open.
                if (!resumed.get()) {
                    flushSession(false);
                }
            }
        });
    }

    /**
     * With tick true, the session ends now (endSession); with false, it ends at the stored
     * last-active time, when the user was last seen. Nothing happens without both an id and a
     * last-active value other than -1, and both are cleared before the event is recorded, so a
     * second flush does nothing.
     */
    private synchronized void flushSession(boolean tick) {

        final String sessionId = getCurrentSessionId();
        long lastActive = getLastActiveTime();

        if (tick) {
            lastActive = System.currentTimeMillis();
        }

        if (!TextUtils.isEmpty(sessionId) && lastActive != -1) {
            lastActiveTime.set(-1);
            saveLastActive(-1);
            currentSessionId.set("");
            saveCurrentId("");

            long start = loadSessionStart();

            Map<String, String> params = new HashMap<String, String>();
            // With no stored start, the event carries no parameters; otherwise, for example, start
            // 1000 and end 61000 give dur 60000.
            if (start != -1) {
                params.put("start", start + "");
                params.put("end", lastActive + "");

                params.put("dur", (lastActive - start) + "");
            }

            AnalyticsAgent.getInstance().recordEvent(
                    "sessione", params, sessionId,
                    System.currentTimeMillis());
        }
    }

    public synchronized String getLastSessionId() {

        // lastSessionId keeps the id after a flush clears the current one, so this still returns
        // the session that just ended.
        String currentId = getCurrentSessionId();
        if (!TextUtils.isEmpty(currentId)) {
            lastSessionId.set(currentId);
        }

        return lastSessionId.get();
    }

    private synchronized Pair<Boolean, String> trackPage(String pageName,
                                                         boolean isExtra) {
        Pair<Boolean, String> pageStub = null;
        final String currentId = getCurrentSessionId();
        // Returns whether a new session was started and its id; onResume ignores the result.
        if (isSessionExpired() || TextUtils.isEmpty(currentId)) {
            flushSession(false);
            String sessionId = sendPageRecord(pageName, isExtra);
            pageStub = Pair.create(true, sessionId);
        } else {
            pageStub = Pair.create(false, currentId);
        }

        return pageStub;
    }

    private synchronized String sendPageRecord(String pageName, boolean isExtra) {

        String sessionId = startNewSession();
        // startNewSession has just set this, so the record's time equals the session start.
        long now = lastActiveTime.get();
        Map<String, String> tags = new HashMap<String, String>();
        if (firstPage) {
            tags.put("isBoot", "1");

            if (bootCount != -1) {
                tags.put("rc", String.valueOf(bootCount));
            }

        }
        if (!TextUtils.isEmpty(pageName)) {
            tags.put("page", pageName);
        }

        if (isExtra) {
            tags.put("isExtra", "1");
        }

        if (StorageUtils.isDataLowSpace()) {
            tags.put("freeSpace", StorageUtils.formatFileSize(context,
                    StorageUtils.getDataFreeSpace()));
        }

        long seq = EventSequence.getInstance().nextSeq();
        EventRecord2 record = new EventRecord2(context,
                "sessions", tags, now, seq, sessionId);
        ReportManager.getInstance(context).saveRecord(record);

        firstPage = false;
        return sessionId;
    }

    private synchronized String getCurrentSessionId() {

        if (!TextUtils.isEmpty(currentSessionId.get())) {
            return currentSessionId.get();
        }

        // Memory first, then preferences; returns null when neither holds an id.
        String currentId = loadCurrentId();
        if (!TextUtils.isEmpty(currentId)) {
            currentSessionId.set(currentId);
            return currentSessionId.get();
        } else {
            return null;
        }
    }

    private synchronized boolean isSessionExpired() {

        boolean result = false;
        if (resumed.get()) {
            // 在前台期间，会话不过期
        } else {
            long now = System.currentTimeMillis();
            // For example, last active 100000 with a 30000 period expires at any now above 130000.
            // A stored -1 counts as expired once now exceeds the period minus one.
            result = getLastActiveTime() + AgentConfig.getSessionContinueMillis() < now;
        }
        return result;
    }

    private synchronized long getLastActiveTime() {

        long result;
        result = lastActiveTime.get();
        if (result != -1) {
            return result;
        } else {
            result = loadLastActive();
            if (result != -1) {
                lastActiveTime.set(result);
            }
        }
        return result;
    }

    private synchronized String startNewSession() {
        // The UUID with its dashes removed gives 32 hex characters.
        currentSessionId.set(UUID.randomUUID().toString().replace("-", ""));
        lastSessionId.set(currentSessionId.get());
        saveCurrentId(currentSessionId.get());
        long now = System.currentTimeMillis();
        lastActiveTime.set(now);
        saveLastActive(lastActiveTime.get());
        saveSessionStart(now);
        return currentSessionId.get();
    }

    private synchronized boolean saveCurrentId(String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("current", value);
        // commit writes synchronously and returns whether it succeeded; no caller in this class
        // checks the result.
        return editor.commit();
    }

    private synchronized boolean saveSessionStart(long value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("__e", value);
        return editor.commit();

    }

    private synchronized boolean saveLastActive(long value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("lastActive", value);
        return editor.commit();
    }

    private synchronized String loadCurrentId() {
        return getPrefs().getString("current", null);
    }

    private synchronized long loadLastActive() {
        return getPrefs().getLong("lastActive", -1);
    }

    private synchronized long loadSessionStart() {
        return getPrefs().getLong("__e", -1);
    }

}
