/*
 * Checks that NetworkMonitor, when triggered, stores a $net_change event whose ext holds the
 * current network type as netmode and the earlier one as pre. The test reads the type, switches
 * the shadow connectivity service to a connected Wi-Fi network and reads it again. It then fires
 * the monitor directly and polls the agent's DataStore until the event appears.
 */
package com.zennora.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The network tracker that the start set up, on a due trigger. */
@RunWith(RobolectricTestRunner.class)
public class TrackersNetworkTest {
    @Test
    public void networkTypeChangeIsRecordedAsEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Read before the switch; the event's pre must equal it.
        String before = NetworkUtils.getNetworkType(app);
        // Only the active network changes, so getNetworkType sees Wi-Fi from here on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        String after = NetworkUtils.getNetworkType(app);

        // Calling trigger directly with MAX_DELAY avoids waiting for the trigger timer.
        NetworkMonitor.getInstance().trigger(TriggerManager.TriggerPolicy.MAX_DELAY);
        // Each poll scans all stored events and returns the first $net_change, or null to keep
        // waiting up to 5 s.
        EventRecord2 event = Await.until("$net_change event", 5000, () -> {
            for (EventRecord2 e : DataStore.getInstance(app).loadEvents()) {
                if ("$net_change".equals(e.funId)) {
                    return e;
                }
            }
            return null;
        });
        JSONObject ext = new JSONObject(event.ext);
        assertEquals(after, ext.getString("netmode"));
        assertEquals(before, ext.getString("pre"));
    }
}
