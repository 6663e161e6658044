/*
 * Keeps at most one pending new-device record and one pending session record in a private
 * SharedPreferences file. Each is stored under its own key as EventRecord2.toString and read back
 * through the EventRecord2 string constructor. Saving a record overwrites the earlier record of
 * that kind, and ReportManager removes each kind after a successful upload.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class RecordStorage {

    private volatile SharedPreferences prefs;

    private Context context;

    public RecordStorage(Context context) {
        this.context = context;
    }

    /**
     * Double-checked lazy load; the volatile field lets other threads see the fully assigned
     * reference.
     */
    private SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (this) {
                if (prefs == null) {
                    prefs = context.getSharedPreferences("__wk_agent_32_43", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    /**
     * True when either kind of record is stored.
     */
    public boolean hasPendingRecords() {
        SharedPreferences prefs = getPrefs();
        return prefs.contains("n_i") || prefs.contains("_s");
    }

    public void saveNewDeviceRecord(EventRecord2 record) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Adds core=1 to the passed record itself before serializing, so the caller's object
        // carries the extra too.
        record.putExtra("core", "1");
        editor.putString("n_i", record.toString());
        // commit writes synchronously, so the record is persisted before the method returns.
        editor.commit();
    }

    public void saveSessionRecord(EventRecord2 record) {
        SharedPreferences.Editor editor = getPrefs().edit();
        record.putExtra("core","1");
        editor.putString("_s", record.toString());
        editor.commit();
    }

    public void removeNewDeviceRecord() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove("n_i");
        editor.commit();
    }

    public void removeSessionRecord() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove("_s");
        editor.commit();
    }

    public EventRecord2 getNewDeviceRecord() {
        SharedPreferences prefs = getPrefs();
        String str = prefs.getString("n_i", "");
        // Returns null when the key is absent or holds an empty string.
        return (TextUtils.isEmpty(str)) ? null : new EventRecord2(str);
    }

    public EventRecord2 getSessionRecord() {
        SharedPreferences prefs = getPrefs();
        String str = prefs.getString("_s", "");
        return (TextUtils.isEmpty(str)) ? null : new EventRecord2(str);
    }
}
