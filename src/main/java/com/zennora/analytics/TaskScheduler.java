/*
 * Runs delayed tasks on a shared scheduled pool that is built lazily and reached through a single
 * TaskScheduler instance. reschedule cancels a still-pending future and schedules the task again.
 * If a caller passes its previous result back in, it keeps at most one pending run.
 */
package com.zennora.analytics;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskScheduler {
    /**
     * Static, so thread numbers keep rising across all factory instances.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger();
    private static ScheduledExecutorService executor;
    private static TaskScheduler instance;

    static class NamedThreadFactory implements ThreadFactory {
        private int priority;

        NamedThreadFactory(int priority) {
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            int counter = TaskScheduler.threadCounter.getAndIncrement();
            Thread thread = new Thread(r, "st:" + counter);
            thread.setPriority(this.priority);
            return thread;
        }
    }

    /**
     * Built lazily on first use: three threads named "st:" plus a global counter, all at
     * Thread.MIN_PRIORITY.
     */
    private static synchronized ScheduledExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(3, new NamedThreadFactory(Thread.MIN_PRIORITY));
        }
        return executor;
    }

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public final ScheduledFuture reschedule(ScheduledFuture future, Runnable task, long delayInMs) {
        // A null or finished future is skipped; cancel(true) interrupts the task if it is already
        // running.
        if (!(future == null || future.isDone())) {
            future.cancel(true);
        }
        return getExecutor().schedule(task, delayInMs, TimeUnit.MILLISECONDS);
    }
}
