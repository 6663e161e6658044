/*
 * Singleton that runs app-list work on one private single-thread executor. A record task queued by
 * trigger and an upload task queued by uploadAppList therefore never overlap and run in submission
 * order. init must run before trigger or uploadAppList, since both use the store and task it
 * builds. Triggering is one-shot: after trigger fires, canTrigger stays false until
 * setRecorded(false) re-arms it.
 */
package com.zennora.analytics;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppListUploader implements DelayableTriggerable {
    private Context mContext;
    private AppListStore appListStore;
    private AppListUploadTask uploadTask;
    private boolean initialized = false;
    /**
     * Shared by trigger and canTrigger, so the record task is queued at most once until
     * setRecorded clears the flag.
     */
    private AtomicBoolean appListRecorded = new AtomicBoolean(false);

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private static AppListUploader INSTANCE = new AppListUploader();

    private AppListUploader() {
    }

    public static AppListUploader getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        if(!initialized) {
            this.mContext = context;
            this.appListStore = new AppListStore(context);
            this.uploadTask = new AppListUploadTask(appListStore);
            initialized = true;
        }
    }

    void uploadAppList() {
        AgentLogger.log("start uploadAppList");
        executor.execute(uploadTask);
    }

    public AppListUploadTask getUploadTask() {
        return uploadTask;
    }

    @Override
    public void trigger(TriggerManager.TriggerPolicy triggerPolicy) {
        if (appListRecorded.get()) {
            Log.w("WkAnalyticsAgent", "no need trigger app list record");
            return;
        }
        AgentLogger.log("recordAppListAndUpload");
        // Set before the task is queued, so a later call returns early even while the task is
        // still waiting to run.
        appListRecorded.set(true);
        executor.execute(new AppListRecordTask(mContext, appListStore));
    }

    @Override
    public boolean canTrigger() {
        return !appListRecorded.get();
    }

    public void setRecorded(boolean recorded) {
        appListRecorded.set(recorded);
    }

    /**
     * The delay is measured from the store's last record time, not from when trigger was last
     * called.
     */
    @Override
    public long getLastTriggerTime() {
        return appListStore.getLastRecordTime();
    }

    @Override
    public long getTriggerInterval() {
        return AgentConfig.getSaveInterval();
    }
}
