package com.zennora.analytics;

/**
 * Unit of work handed to the library's executors; subclasses override run().
 */
public abstract class Task implements Runnable {
}
