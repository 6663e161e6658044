package com.zennora.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the package names of the installed apps into the store, then queues the upload behind
 * itself on AppListUploader's thread.
 */
public class AppListRecordTask extends Task {
    private final Context context;
    private final AppListStore store;

    public AppListRecordTask(Context context, AppListStore store) {
        this.context = context;
        this.store = store;
    }

    @Override
    public void run() {
        try {
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            List<String> names = new ArrayList<String>(packages.size());
            for (PackageInfo info : packages) {
                names.add(info.packageName);
            }
            store.saveAppList(TextUtils.join(",", names), System.currentTimeMillis());
            AgentLogger.d("app list recorded, %s packages", names.size());
            AppListUploader.getInstance().uploadAppList();
        } catch (Throwable t) {
            // A failed recording is not retried in this process (see AppListUploader.trigger).
            AgentLogger.e(t);
        }
    }
}
