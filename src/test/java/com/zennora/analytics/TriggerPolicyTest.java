/*
 * Checks how TriggerManager picks what to fire. onMaxCount fires the triggerables registered for
 * MAX_COUNT whose count has reached their maximum of 3. Its timer fires those registered for
 * MAX_DELAY whose 60 s interval since the last trigger has passed. Probe returns fixed values and
 * counts its trigger calls. Triggers run on the manager's own thread, so awaitFired polls that
 * count, and triggerLooper finds the thread by name so its queue can be run.
 */
package com.zennora.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.zennora.analytics.TriggerManager.TriggerPolicy;

import java.time.Duration;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MAX_COUNT and MAX_DELAY. Alone: the timer is armed once, Robolectric clears it after a test. */
@RunWith(RobolectricTestRunner.class)
public class TriggerPolicyTest {

    /**
     * Always triggerable, with maximum count 3 and interval 60 s; only count and last differ
     * between instances.
     */
    static final class Probe implements CountableTriggerable, DelayableTriggerable {
        final AtomicInteger fired = new AtomicInteger();
        final int count;
        final long last;
        Probe(int count, long last) {
            this.count = count;
            this.last = last;
        }

        public void trigger(TriggerPolicy policy) { fired.incrementAndGet(); }
        public boolean canTrigger() { return true; }
        public int getCount() { return count; }
        public int getMaxCount() { return 3; }
        public long getLastTriggerTime() { return last; }
        public long getTriggerInterval() { return 60000; }
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s, then fails if fewer than n calls came.
     */
    private static void awaitFired(Probe probe, int n) throws InterruptedException {
        for (int i = 0; i < 250 && probe.fired.get() < n; i++) {
            Thread.sleep(20);
        }
        assertTrue(probe.fired.get() >= n);
    }

    private static Looper triggerLooper() {
        // Looks through all live threads for the manager's HandlerThread by its name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("com.zennora.analytics.trigger")) {
                return ((HandlerThread) thread).getLooper();
            }
        }
        throw new AssertionError("no trigger thread");
    }

    @Test
    public void maxCountFiresFromTheMaximumOnAndMaxDelayOnceTheIntervalPassed() throws Exception {
        TriggerManager triggers = TriggerManager.getInstance();
        long now = System.currentTimeMillis();
        // Counts 2, 3 and 4 against the maximum of 3: only at and above may fire.
        Probe below = new Probe(2, 0), at = new Probe(3, 0), above = new Probe(4, 0);
        // due last fired exactly one interval ago, and early only 1 s ago.
        Probe due = new Probe(0, now - 60000), early = new Probe(0, now - 1000);
        for (Probe p : new Probe[]{below, at, above}) {
            triggers.addTrigger(p, EnumSet.of(TriggerPolicy.MAX_COUNT));
        }
        triggers.addTrigger(due, EnumSet.of(TriggerPolicy.MAX_DELAY));
        triggers.addTrigger(early, EnumSet.of(TriggerPolicy.MAX_DELAY));

        triggers.onMaxCount();
        awaitFired(at, 1);
        awaitFired(above, 1);
        // MAX_DELAY is checked on a timer of the trigger thread, every flush interval
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AgentConfig.getFlushInterval()));
        // Runs what the tick queued on the trigger thread, where the timer's check happens.
        shadowOf(triggerLooper()).idle();
        awaitFired(due, 1);
        // triggers run one at a time in order: once this one has run, any earlier one has
        int atFired = at.fired.get();
        // A second round must fire at again. Because triggers run in order, below and early still
        // having no calls afterwards shows they were skipped, not merely late.
        triggers.onMaxCount();
        awaitFired(at, atFired + 1);
        assertEquals(0, below.fired.get());
        assertEquals(0, early.fired.get());
    }
}
