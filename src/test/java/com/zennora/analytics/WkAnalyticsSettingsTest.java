/*
 * Checks the agent's settings and device ids, a 100 ms session window driven by MainActivity's
 * lifecycle, onKillProcess and the reporting of fatal logs as $error events. Device id settings
 * are read back from the "uhid" base parameter. The session part needs the activity callbacks, so
 * it runs after the settings calls, in one test.
 */
package com.zennora.analytics;

import static com.zennora.analytics.Store.await;
import static com.zennora.analytics.Store.one;
import static com.zennora.analytics.Store.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solbevia.librarywifi.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The agent's settings, device ids, onKillProcess and error reports. Alone in
 * its class, since its session comes from the activity lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class WkAnalyticsSettingsTest {

    @Test
    public void settingsDeviceIdsKillAndErrorReports() throws Exception {
        Context context = Store.context();
        WkAnalyticsAgent.setAppDeviceId("  app-7 ");
        // The id is trimmed before it is stored as id3.
        assertEquals("app-7", uhid().getString("id3"));
        WkAnalyticsAgent.setAppDeviceId("");
        // An empty id removes id3 instead of storing "".
        assertFalse(uhid().has("id3"));

        String id = WkAnalyticsAgent.getSDKDeviceId(context);
        assertTrue(id, id.matches("[0-9a-fA-F]{32}"));
        // A second call must give the same id, which must also have been recorded once as
        // $new_deviceid.
        assertEquals(id, WkAnalyticsAgent.getSDKDeviceId(context));
        assertTrue(one("$new_deviceid").ext.has("fiTs"));

        // a 100 ms session window; the negative value is ignored
        WkAnalyticsAgent.setSessionContinueMillis(100);
        // Ignored, so the window stays at 100 ms. The 300 ms spent paused exceeds it, and the
        // resume closes the first session and opens a second.
        WkAnalyticsAgent.setSessionContinueMillis(-1);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        Store.idle(300);
        activity.pause();
        Store.idle(300);
        activity.resume();
        Store.idle(300);
        List<Store.Row> sessions = await("sessions", 2);
        assertEquals(sessions.get(0).sid, one("sessione").sid);
        WkAnalyticsAgent.onKillProcess(context);
        // onKillProcess closes the session that is still open, the second one.
        assertEquals(sessions.get(1).sid, await("sessione", 2).get(1).sid);

        // fatal logs become "$error" events: a repeated one once, at most 10 in all
        for (int i = 0; i < 2; i++) {
            WkAnalyticsAgent.triggerError();
        }
        // Example: one self error plus 12 fatal logs gives 13 candidates, of which only 10 may be
        // kept.
        for (int i = 0; i < 12; i++) {
            AgentLogger.fatal("fatal %d", i);
        }
        await("$error", 11); // waits its full 5 s, so an 11th would be there
        int selfErrors = 0;
        for (Store.Row error : rows("$error")) {
            selfErrors += "TriggerSelfError".equals(error.ext.optString("tag")) ? 1 : 0;
        }
        assertEquals(1, selfErrors);
        assertEquals(10, rows("$error").size());
    }

    private static JSONObject uhid() throws Exception {
        // The "uhid" base parameter is a JSON string, parsed afresh on each call so that it shows
        // the latest setAppDeviceId.
        return new JSONObject(AnalyticsParams.getInstance().getBaseParams().get("uhid"));
    }
}
