/*
 * Runs tasks one at a time, in submission order, on a lazily created single-thread executor that
 * is recreated after shutdown; errors while queueing are logged, not thrown.
 */
package com.zennora.analytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TaskExecutor {
    private static volatile ExecutorService executor;

    public static void execute(Task task) {
        try {
            if (executor == null || executor.isShutdown()) {
                synchronized (TaskExecutor.class) {
                    // Checked again under the class lock so racing callers create only one
                    // executor.
                    if (executor == null || executor.isShutdown()) {
                        executor = Executors.newSingleThreadExecutor();
                    }
                }
            }
            executor.execute(task);
        } catch (Throwable e) {
            AgentLogger.logError(e);
        }
    }
}
