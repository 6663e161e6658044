/*
 * Uploads events held in record files. On trigger it flushes buffered records to disk, then, on
 * TaskExecutor's worker, reads each file's lines and sends them as one batch through
 * EventUploader.uploadTextEvents. A file is deleted only when that call returns true, so failed
 * files wait for the next trigger.
 */
package com.zennora.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CachedEventUploader implements CountableTriggerable, DelayableTriggerable {
    private DataStore eventStore;
    private Context context;
    private long lastUploadTime = -1;

    public CachedEventUploader(Context context) {
        this.context = context;
        this.eventStore = DataStore.getInstance(context);
    }

    @Override
    public void trigger(TriggerManager.TriggerPolicy triggerPolicy) {
        //flush buffered data to file
        eventStore.getEventStore().flush();
        // Stamped when the upload is queued, not when it finishes, so the retry interval counts
        // from the start of the attempt.
        lastUploadTime = System.currentTimeMillis();

        TaskExecutor.execute(new Task() {
            @Override
            public void run() {
                List<RecordFile> files = eventStore.getEventStore().listRecordFiles();
                List<String> lines;
                for (RecordFile file : files) {
                    // A fresh list per file keeps each file its own batch.
                    lines = new ArrayList<String>();
                    Iterator<String> iterator = file.readLines();
                    while (iterator.hasNext()) {
                        lines.add(iterator.next());
                    }
                    boolean eventSent = EventUploader.uploadTextEvents(lines, context);
                    if (eventSent) {
                        // uploadTextEvents also returns true when a line is malformed, so such a
                        // file is dropped rather than retried.
                        file.delete();
                    }
                }
            }
        });
    }

    @Override
    public boolean canTrigger() {
        return true;
    }

    @Override
    public int getCount() {
        // Counts files, not lines, and compares them against the max count of 1.
        RecordStore fileStore = eventStore.getEventStore();
        List<RecordFile> files = fileStore.listRecordFiles();
        return files.size();
    }

    @Override
    public int getMaxCount() {
        return 1;
    }

    @Override
    public long getLastTriggerTime() {
        return lastUploadTime;
    }

    @Override
    public long getTriggerInterval() {
        return AgentConfig.getRetryInterval();
    }
}
