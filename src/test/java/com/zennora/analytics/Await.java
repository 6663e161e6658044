/*
 * Polls a probe, every 50 ms of idling through Store.idle so the looper and background threads
 * move on, until it yields a value that is neither null nor false, and fails the test when the
 * time runs out.
 */
package com.zennora.analytics;

import static org.junit.Assert.fail;

/** Waits for the agent's background threads while the main looper, and with it the clock, moves on. */
final class Await {
    interface Probe<T> {
        T get() throws Exception;
    }

    /** Returns the first result of probe that is neither null nor false, checking every 50 ms. */
    static <T> T until(String what, long timeoutMs, Probe<T> probe) throws Exception {
        // The time is counted in 50 ms steps rather than read from the clock, so slow probes
        // stretch the real wait.
        for (long waited = 0; waited < timeoutMs; waited += 50) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Store.idle(50);
        }
        // fail throws an AssertionError, so the return after it is never reached.
        fail("no " + what + " within " + timeoutMs + " ms");
        return null;
    }
}
