/*
 * Runs tasks on a lazily created shared thread pool, recreating it if it has been shut down.
 */
package com.zennora.analytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor2 {
    private final static int coreCount = Runtime.getRuntime().availableProcessors();
    /**
     * Clamped to 2 through 4: e.g. 8 cores give min(7, 4) = 4, and one core gives max(2, 0) = 2.
     */
    private final static int corePoolSize = Math.max(2, Math.min(coreCount  - 1, 4));
    private final static int maxPoolSize = coreCount * 2 + 1;

    private static volatile ExecutorService executor;

    public static void execute(Task t) {
        try {
            if (executor == null || executor.isShutdown()) {
                synchronized (TaskExecutor2.class) {
                    if (executor == null || executor.isShutdown()) {
                        // With an unbounded queue, extra tasks wait in the queue rather than start
                        // threads beyond corePoolSize.
                        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                                60L, TimeUnit.SECONDS,
                                new LinkedBlockingQueue<Runnable>());
                    }
                }
            }

            executor.execute(t);
        } catch (Throwable throwable) {
            // Any failure, such as a rejection, is logged and the task is dropped.
            AgentLogger.debug(throwable);
        }
    }
}
