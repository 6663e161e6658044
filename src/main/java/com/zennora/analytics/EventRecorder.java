/*
 * Records events: each call takes the next sequence number, wraps the data in an EventRecord2, and
 * either uploads it at once (realtime debug) or saves it to the DataStore. On trigger it queues an
 * EventUploadTask on TaskExecutor, which calls onFinished to stamp the time and recheck storage.
 * The first event in the process is tagged isBoot. Recording stops once the cache reaches 100 MB.
 */
package com.zennora.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EventRecorder implements EventUploadTask.UploadDoneCallback,
        CountableTriggerable, DelayableTriggerable {
    /**
     * Built from the first context passed to getInstance; later contexts are ignored.
     */
    private volatile static EventRecorder instance;
    private Context mContext;
    private DataStore eventStore;
    private long lastUploadTime = -1;
    /**
     * getAndSet(false) lets only the first call in the process see true.
     */
    private AtomicBoolean firstRecord = new AtomicBoolean(true);
    /**
     * Set by the background storage check. While true, recordEvent drops every event; it is
     * re-evaluated after saves and after a successful upload.
     */
    private AtomicBoolean storageFull = new AtomicBoolean(false);

    private EventRecorder(Context context) {
        mContext = context;
        eventStore = DataStore.getInstance(context);
    }

    public static EventRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (EventRecorder.class) {
                if (instance == null) {
                    instance = new EventRecorder(context);
                }
            }
        }
        return instance;
    }

    public void recordEvent(String eventId, Map<String, String> paramMap, String sessionId, long timestamp) {
        if (storageFull.get()) {
            return;
        }
        Map<String, String> params = paramMap;
        // When the caller supplied a map, isBoot is written into that same map.
        if (firstRecord.getAndSet(false)) {
            if (params == null) {
                params = new HashMap<String, String>();
            }
            params.put("isBoot", "1");
        }
        long seq = EventSequence.getInstance().nextSeq();
        EventRecord2 record = new EventRecord2(mContext, eventId, params, timestamp, seq, sessionId);
        if (AgentConfig.realtimeDebug) {
            EventUploadExecutor.upload(record, mContext);
        } else {
            eventStore.saveEvent(record);
            scheduleStorageCheck();
        }
    }

    private void scheduleStorageCheck() {
        TaskExecutor2.execute(new Task() {
            @Override
            public void run() {
                // The limit is 100 * 1024 * 1024 = 104,857,600 bytes.
                storageFull.set(StorageUtils.getCacheSize(mContext) >= 100 * 1024 * 1024);
            }
        });
    }

    @Override
    public void trigger(TriggerManager.TriggerPolicy triggerPolicy) {
        TaskExecutor.execute(new EventUploadTask(eventStore, this, mContext));
    }

    @Override
    public boolean canTrigger() {
        return true;
    }

    @Override
    public long getLastTriggerTime() {
        return lastUploadTime;
    }

    @Override
    public void onFinished(boolean success) {
        // Stamped on success and on failure, so the retry interval counts from the end of the last
        // attempt.
        lastUploadTime = System.currentTimeMillis();
        if (success) {
            scheduleStorageCheck();
        }
    }

    @Override
    public long getTriggerInterval() {
        return AgentConfig.getRetryInterval();
    }

    @Override
    public int getCount() {
        return eventStore.getEventCount();
    }

    @Override
    public int getMaxCount() {
        // Compared against getCount, which reports the number of stored events.
        return 10;
    }
}
