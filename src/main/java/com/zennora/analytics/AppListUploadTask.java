package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the recorded app list as one "$applist" record and clears it on success. Under
 * MAX_COUNT it fires while a list is waiting, so a failed upload is tried again later.
 */
public class AppListUploadTask extends Task implements CountableTriggerable {
    private final AppListStore store;

    public AppListUploadTask(AppListStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        String apps = store.getAppList();
        if (TextUtils.isEmpty(apps)) {
            return;
        }
        Context context = store.getContext();
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("apps", apps);
        // Sequence 0 and a null session id keep this record outside the event sequence and the
        // sessions, as for "dcdau".
        EventRecord2 record = new EventRecord2(context, "$applist", extras, store.getLastRecordTime(), 0, null);
        boolean sent = EventUploader2.uploadEvents(Collections.singletonList(record), context);
        AgentLogger.d("upload app list, success[%s]", sent);
        if (sent) {
            store.clearAppList();
        }
    }

    /**
     * Runs the upload on AppListUploader's thread, after any recording queued before it.
     */
    @Override
    public void trigger(TriggerManager.TriggerPolicy policy) {
        AppListUploader.getInstance().uploadAppList();
    }

    @Override
    public boolean canTrigger() {
        return getCount() > 0;
    }

    /**
     * 1 while a recorded list waits for upload, else 0.
     */
    @Override
    public int getCount() {
        return TextUtils.isEmpty(store.getAppList()) ? 0 : 1;
    }

    @Override
    public int getMaxCount() {
        return 1;
    }
}
