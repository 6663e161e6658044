/*
 * Replays a process that was killed in the foreground by seeding SpTimeStore with old open and
 * last-seen times. It then drives MainActivity through setup, pause and resume under a 200 ms
 * session window. Setup must report the cold start as a boot session, along with an abnormal
 * $app_dur for the killed process. Pause must record the page end and a normal background
 * $app_dur. Resuming after more than the window must close the first session and open a second.
 */
package com.zennora.analytics;

import static com.zennora.analytics.Store.await;
import static com.zennora.analytics.Store.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solbevia.librarywifi.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The activity lifecycle that Analytics.initialize registers. Alone in its
 * class: only the first application of a JVM has the callbacks, and a cold start is the first
 * resume.
 */
@RunWith(RobolectricTestRunner.class)
public class WkAnalyticsLifecycleTest {

    @Test
    public void lifecycleRecordsSessionsPagesAndAppDuration() throws Exception {
        // The previous process was killed in the foreground: its open and last-seen times stayed.
        long now = System.currentTimeMillis();
        SpTimeStore times = SpTimeStore.getInstance(Store.context());
        times.saveOpenTimesAsync(now - 60000, 1000);
        times.saveTimesAsync(now - 5000, 56000);
        // The saves are asynchronous, so this polls for up to 100 × 20 ms = 2 s and stops as soon
        // as the times are readable.
        for (int i = 0; i < 100 && !times.hasValidTimes(); i++) {
            Thread.sleep(20);
        }
        // Set before setup so the first session uses it. The 500 ms spent paused below is longer
        // than 200 ms, which is why the resume starts a new session.
        WkAnalyticsAgent.setSessionContinueMillis(200);
        String page = MainActivity.class.getCanonicalName();

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The page stays resumed through this 500 ms idle, which the $auto_page_e check (dur >=
        // 500) relies on.
        Store.idle(500);
        Store.Row session = one("sessions");
        assertEquals(page, session.ext.getString("page"));
        assertEquals("1", session.ext.getString("isBoot"));
        JSONObject killed = one("$app_dur").ext;
        assertEquals("1", killed.getString("is_abnormal"));
        assertEquals(String.valueOf(now - 60000), killed.getString("start"));
        // Example: 55000 equals (now - 5000) - (now - 60000), the gap between the seeded last-seen
        // and open times.
        assertEquals("55000", killed.getString("dur"));

        activity.pause();
        Store.idle(500);
        Store.Row paused = one("$auto_page_e");
        assertEquals(page, paused.ext.getString("page"));
        assertEquals(session.sid, paused.sid);
        assertTrue(paused.ext.getLong("dur") >= 500);
        // The first $app_dur is the killed process's; the second comes from this pause.
        JSONObject background = await("$app_dur", 2).get(1).ext;
        assertFalse(background.has("is_abnormal"));
        long dur = background.getLong("dur");
        assertEquals(background.getLong("end") - background.getLong("start"), dur);
        // Only 400 ms is required of the 500 ms idle, which leaves slack for timing.
        assertTrue(dur + " ms", dur >= 400);

        // away longer than the session window: the next resume closes the session, opens another
        activity.resume();
        Store.idle(300);
        Store.Row closed = one("sessione");
        assertEquals(session.sid, closed.sid);
        List<Store.Row> sessions = await("sessions", 2);
        assertNotEquals(session.sid, sessions.get(1).sid);
    }
}
