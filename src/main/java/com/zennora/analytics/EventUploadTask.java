/*
 * Drains the DataStore in batches: it loads a batch, uploads it with feedback on, deletes it on
 * success, and repeats until loadEvents returns null or empty. The first failed batch stops the
 * loop with onFinished(false) and stays stored. A full drain ends with onFinished(true).
 */
package com.zennora.analytics;

import android.content.Context;

import java.util.List;

public class EventUploadTask extends Task {
    private DataStore eventStore;
    private UploadDoneCallback callback;
    private Context context;

    public EventUploadTask(DataStore store, UploadDoneCallback doneCallback, Context context) {
        eventStore = store;
        callback = doneCallback;
        this.context = context;
    }

    @Override
    public void run() {
        uploadAll();
    }

    private void uploadAll() {
        List<EventRecord2> records;
        while ((records = eventStore.loadEvents()) != null && records.size() != 0) {
            if (EventUploader.uploadEvents(records, context, true)) {
                // Deletion follows only a confirmed upload, so a failed batch is kept for the next
                // run.
                eventStore.deleteEvents(records);
            } else {
                if (callback != null) {
                    callback.onFinished(false);
                }
                return;
            }
        }
        if (callback != null) {
            callback.onFinished(true);
        }
    }

    interface UploadDoneCallback {
        void onFinished(boolean success);
    }
}
