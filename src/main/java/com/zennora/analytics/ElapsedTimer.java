/*
 * Measures elapsed realtime since start; reports 0 until start is called.
 */
package com.zennora.analytics;

import android.os.SystemClock;

/**
 * 计时器
 *
 */
public class ElapsedTimer {
    private long startTime = 0;

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public long getElapsedTime() {
        return (startTime != 0) ? (SystemClock.elapsedRealtime() - startTime) : 0;
    }
}
