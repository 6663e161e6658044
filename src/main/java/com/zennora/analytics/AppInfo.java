/*
 * Reads the app's own version name, version code and DC_CHANNEL meta-data from the package
 * manager, caching the version values in static fields so later calls skip the lookup. The getters
 * return fallback values rather than throw.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppInfo {

    /**
     * Stays -1 until a positive code is read; zero or negative codes are never cached, so they are
     * looked up again on every call.
     */
    private static int cachedVersionCode = -1;

    private static String cachedVersionName = null;

    public static String getVersionName(Context context) {
        if (cachedVersionName != null) {
            return cachedVersionName;
        }
        if (context == null) {
            return null;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // Only a non-empty name is cached; an empty one is returned but fetched again next
            // time.
            if (!TextUtils.isEmpty(versionName)) {
                cachedVersionName = versionName;
            }
            return versionName;
        } catch (Throwable th) {
            AgentLogger.logError(th, "get version name error");
        }
        // Reached only after an exception; "err" is not cached, so the next call retries.
        return "err";
    }

    public static int getVersionCode(Context context) {
        if (cachedVersionCode > 0) {
            return cachedVersionCode;
        }
        if (context == null) {
            return -1;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            cachedVersionCode = versionCode;
            return versionCode;
        } catch (Throwable th) {
            AgentLogger.logError(th, "get version code error");
        }
        // -999 marks a failed lookup, distinct from the -1 given for a null context; neither is
        // cached.
        return -999;
    }

    public static String getChannel(Context context) {
        final String keyName = "DC_CHANNEL";
        String channel = readMetaData(keyName, context);
        // Trims and rechecks, so a value made only of spaces gives null.
        if (!TextUtils.isEmpty(channel)) {
            channel = channel.trim();
            if (!TextUtils.isEmpty(channel)) {
                return channel;
            }
        }
        return null;
    }

    private static String readMetaData(String keyName, Context context) {
        try {
            String pkgName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                Object value = appInfo.metaData.get(keyName);
                if (value != null) {
                    // Any meta-data type becomes text, so an integer entry 5 comes back as "5";
                    // any failure, a null context included, gives null.
                    return value.toString();
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

}
