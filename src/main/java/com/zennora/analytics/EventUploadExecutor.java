/*
 * Uploads single events immediately, one task per event, on a lazily created cached thread pool
 * that is recreated if shut down. An optional callback receives the outcome.
 */
package com.zennora.analytics;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class EventUploadExecutor {
    private static volatile ExecutorService executor;

    static void upload(final EventRecord2 event, final Context context) {
        uploadWithCallback(event, context, null);
    }

    /**
     * The callback gets one result. It comes from the task's finally block, which passes false if
     * uploadEvent threw, or it is false here if queueing itself threw.
     */
    static void uploadWithCallback(final EventRecord2 event, final Context context, final UploadResultCallback callback) {
        try {
            execute(new Task() {
                @Override
                public void run() {
                    boolean result = false;
                    try {
                        // feedbackUseq is false, so these uploads skip sequence deduplication and
                        // the useq counters.
                        result = EventUploader.uploadEvent(event, context, false);
                    } finally {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                    // Events with reserved ids are uploaded but not logged.
                    if (!DeviceInfo.isReservedKey(event.funId)) {
                        AgentLogger.info("upload event[funId = %s, ext = %s, channel = %s], success[%s]", event.funId, event.ext, event.chid, result);
                    }
                }
            });
        } catch (Throwable e) {
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    private static void execute(Task task) {
        if (executor == null || executor.isShutdown()) {
            // Locks on TaskExecutor.class, the same monitor TaskExecutor uses for its own pool.
            synchronized (TaskExecutor.class) {
                if (executor == null || executor.isShutdown()) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(task);
    }

    public static interface UploadResultCallback {
        void onResult(boolean success);
    }

}
