package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last recorded app list and its record time in a private preferences file. Clearing the
 * list after its upload keeps the record time, so recording waits for the next save interval.
 */
public class AppListStore {
    private static final String KEY_TIME = "t";
    private static final String KEY_LIST = "l";

    private final Context context;
    private final SharedPreferences prefs;

    public AppListStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("__wk_agent_applist", Context.MODE_PRIVATE);
    }

    Context getContext() {
        return context;
    }

    /**
     * Time of the last recording, or 0 when no list was ever recorded.
     */
    public long getLastRecordTime() {
        return prefs.getLong(KEY_TIME, 0);
    }

    /**
     * Saves the package names, comma separated, with the time they were recorded.
     */
    synchronized void saveAppList(String packageNames, long recordTime) {
        prefs.edit().putString(KEY_LIST, packageNames).putLong(KEY_TIME, recordTime).commit();
    }

    /**
     * The recorded list not yet uploaded, or null.
     */
    synchronized String getAppList() {
        return prefs.getString(KEY_LIST, null);
    }

    synchronized void clearAppList() {
        prefs.edit().remove(KEY_LIST).commit();
    }
}
