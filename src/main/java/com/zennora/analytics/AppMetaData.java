package com.zennora.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The application's meta-data from the manifest, or null when it has none or cannot be read.
 */
public class AppMetaData {
    public static Bundle getMetaData(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (Throwable t) {
            AgentLogger.debug(t);
            return null;
        }
    }
}
