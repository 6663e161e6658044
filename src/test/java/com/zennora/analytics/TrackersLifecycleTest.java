/*
 * Checks that an ActivityTracker, reading SpTimeStore's saved times, reports an abnormal
 * background when the previous process ended without a pause. A real activity start first saves an
 * open time, and the tracker's own trigger later saves a later last-seen time. A fresh tracker
 * then gets one resume, as a cold start would, and must report that pair. A second fresh tracker,
 * after both saved times are set equal, must report nothing.
 */
package com.zennora.analytics;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import com.solbevia.librarywifi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lifecycle tracker, from AnalyticsAgent2's registration under START_DELAY_3_SECONDS. */
@RunWith(RobolectricTestRunner.class)
public class TrackersLifecycleTest {
    @Test
    public void processKilledWithoutPauseReportsAbnormalBackgroundAtNextColdStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SpTimeStore store = SpTimeStore.getInstance(app);
        // The lambda yields null until the saved open time is positive, then that time.
        long opened = Await.until("foreground start", 2000,
                () -> store.loadOpenTimes().first > 0 ? store.loadOpenTimes().first : null);
        // The resume saved the same time as last seen; the tracker's trigger saves a later one.
        long lastSeen = Await.until("last-seen time from the tracker", 20000,
                () -> store.loadTimes().first > opened ? store.loadTimes().first : null);

        // The process dies here without a pause; the next cold start resumes an activity.
        final long[] reported = new long[2];
        // A new tracker has only the store's saved times to go on, as in a new process.
        ActivityTracker coldStart = new ActivityTracker(store);
        // Only onAbnormalBackground records anything; the other callbacks do nothing, so a stray
        // call leaves reported alone.
        SessionListener listener = new SessionListener() {
            public void onAbnormalBackground(long open, long leave, long duration) {
                reported[0] = open;
                reported[1] = leave;
            }
            public void onForeground(long time, boolean cold) {}
            public void onBackground(long open, long leave, long duration) {}
            public void onDestroyed(String name, int index) {}
            public void onResumed(String name, int index, long time) {}
            public void onPaused(String name, int index, long start, long end, long duration) {}
        };
        coldStart.listeners.add(listener);
        // This first resume compares the saved times. With last seen after open, it must report
        // open as the start and last seen as the leave time.
        coldStart.onActivityResumed(activity);
        assertArrayEquals(new long[] {opened, lastSeen}, reported);

        // Killed at once after a foreground start: nothing was seen after it, so nothing to report.
        store.saveTimesAsync(opened, 1); // queued after the cold start's own saves
        // Both saves are asynchronous; the wait below makes sure they have landed before the next
        // tracker reads them.
        store.saveOpenTimesAsync(opened, 1);
        Await.until("equal times", 2000, () -> store.loadTimes().first == opened
                && store.loadOpenTimes().second == 1 ? opened : null);
        // Zeroed, so any report, even a repeat of the old pair, would show.
        reported[0] = reported[1] = 0;
        ActivityTracker killedAtOnce = new ActivityTracker(store);
        killedAtOnce.listeners.add(listener);
        // Open and last-seen times are now equal, so reported must stay {0, 0}.
        killedAtOnce.onActivityResumed(activity);
        assertArrayEquals(new long[] {0, 0}, reported);
    }
}
