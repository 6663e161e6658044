/*
 * Detects an app upgrade by comparing the installed version code with the one saved at the
 * previous trigger. When it went up, an "$update" event is recorded through AnalyticsAgent, and
 * then the current code is saved for next time. Preferences are opened lazily, with double-checked
 * locking on a volatile field, so only one instance is created. Any failure, including a missing
 * package, is logged and swallowed.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.HashMap;

public class AppVersionTracker implements Triggerable {
    private Context context;
    private volatile SharedPreferences prefs;

    public AppVersionTracker(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (this) {
                if (prefs == null) {
                    prefs = context.getSharedPreferences("__wk_agent_sdk_33", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    @Override
    public void trigger(TriggerManager.TriggerPolicy triggerPolicy) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                params.put("packageName", packageInfo.packageName);
                params.put("firstInstallTime", String.valueOf(packageInfo.firstInstallTime));
                params.put("lastUpdateTime", String.valueOf(packageInfo.lastUpdateTime));
                params.put("versionName", packageInfo.versionName);
                params.put("versionCode", String.valueOf(packageInfo.versionCode));

                SharedPreferences prefs = getPrefs();
                // -1 means no code has been saved yet, as on the first trigger after install or
                // after app data is cleared.
                long lastVersionCode = prefs.getLong("ab", -1L);
                params.put("lastVersionCode", String.valueOf(lastVersionCode));
                long ts = System.currentTimeMillis();
                String sessionId = SessionManager.getInstance().getLastSessionId();

                // The event fires only when three things hold: the package was updated after
                // install (lastUpdateTime later than firstInstallTime), a previous code exists,
                // and that code is lower than the current one. Example: saved 12, installed 14,
                // update time after install time, so "$update" is recorded. On a fresh install the
                // saved value is -1, so nothing is recorded, but 14 is saved. The first
                // parenthesised clause is implied by the others.
                if (((packageInfo.firstInstallTime != packageInfo.lastUpdateTime) || lastVersionCode != -1L)
                        && (packageInfo.firstInstallTime < packageInfo.lastUpdateTime) && lastVersionCode != -1L && lastVersionCode < packageInfo.versionCode) {
                    //升级
                    AnalyticsAgent.getInstance().recordEvent("$update", params, sessionId, ts);
                }
                // The save is queued after the comparison, so the check above sees the old value;
                // the code is rewritten on every trigger, upgrade or not.
                TaskExecutor2.execute(new Task() {
                    @Override
                    public void run() {
                        getPrefs().edit().putLong("ab", packageInfo.versionCode).commit();
                    }
                });
            }
        } catch (Throwable throwable) {
            AgentLogger.logError(throwable);
        }
    }

    @Override
    public boolean canTrigger() {
        // No throttling here, so every trigger re-reads the package info.
        return true;
    }
}
