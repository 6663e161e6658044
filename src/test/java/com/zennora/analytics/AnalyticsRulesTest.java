/*
 * Checks single rules of the analytics agent, each against the Robolectric context from Store. The
 * rules are that sessions expire only after a pause and past their window, that sequence numbers
 * go on from the stored value after the in-memory one is lost, and that a stored device id counts
 * only with its checksum. It also checks that records survive copy and JSON, that params carry the
 * channel, that Wi-Fi status copes with a missing manager, and that encryption takes non-ASCII
 * text.
 */
package com.zennora.analytics;

import static com.zennora.analytics.Store.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solbevia.librarywifi.MyApp;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Rules that the agent's calls rest on: session expiry, sequence numbers, device id checksum, stored
 * records, request params.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsRulesTest {

    @Before
    public void store() {
        Store.context();
    }

    @Test
    public void sessionExpiresOnlyAfterItsWindowInTheBackground() throws Exception {
        SessionManager sessions = SessionManager.getInstance();
        // With a 60 s window, a pause followed at once by a resume stays inside the window and
        // keeps the session.
        AgentConfig.setSessionContinueMillis(60000);
        sessions.onResume("rules_a");
        String first = sessions.getSessionId();
        sessions.onPause();
        sessions.onResume("rules_b");
        assertEquals(first, sessions.getSessionId());

        // A zero window, plus 20 ms of real time, means any pause now expires the session; the
        // resume that follows straight away, with no pause before it, must still keep it.
        AgentConfig.setSessionContinueMillis(0);
        Thread.sleep(20);
        sessions.onResume("rules_c");
        assertEquals("no expiry in the foreground", first, sessions.getSessionId());
        sessions.onPause();
        Thread.sleep(20);
        sessions.onResume("rules_d");
        assertNotEquals(first, sessions.getSessionId());
        // Closing the old session stores one "sessione" row under the old id, whose dur is its end
        // minus its start.
        Store.Row closed = one("sessione");
        assertEquals(first, closed.sid);
        assertEquals(closed.ext.getLong("end") - closed.ext.getLong("start"), closed.ext.getLong("dur"));
        sessions.onPause();
        // Leaves the window at -1, so a later test does not run with the zero window set above.
        AgentConfig.setSessionContinueMillis(-1);
    }

    @Test
    public void sequenceNumbersIncreaseAndContinueAfterARestart() throws Exception {
        EventSequence sequence = EventSequence.getInstance();
        long a = sequence.nextSeq();
        long b = sequence.nextSeq();
        assertTrue(a > 0 && b > a);
        // a new process has no number in memory and goes on from the stored one
        Field seq = EventSequence.class.getDeclaredField("seq");
        // Clearing the in-memory counter stands for a fresh process, so nextSeq must go on from
        // the stored number and still exceed b.
        seq.setAccessible(true);
        ((AtomicLong) seq.get(sequence)).set(0);
        assertTrue(sequence.nextSeq() > b);
    }

    @Test
    public void storedDeviceIdCountsOnlyWithItsChecksum() throws Exception {
        Context context = Store.context();
        SharedPreferences prefs = context.getSharedPreferences("__wk_agent_dhid", Context.MODE_PRIVATE);
        String id = DeviceInfo.getDhid(context);
        // The id is written in the background, so this polls for up to 250 × 20 ms = 5 s until the
        // stored text has 64 characters: the id followed by its md5.
        for (int i = 0; i < 250 && prefs.getString("dhid", "").length() != 64; i++) {
            Thread.sleep(20);
        }
        assertEquals(id + HashUtil.md5(id), prefs.getString("dhid", ""));

        Field cached = DeviceInfo.class.getDeclaredField("dhid");
        cached.setAccessible(true);
        String body = HashUtil.md5("rules-device");
        // A stored body followed by its own md5 is accepted, and getDhid returns just the body.
        prefs.edit().putString("dhid", body + HashUtil.md5(body)).commit();
        // Clearing the static cache makes the next getDhid read SharedPreferences again.
        cached.set(null, null); // a new process
        assertEquals(body, DeviceInfo.getDhid(context));

        // Here the checksum does not match the body, so the stored value is rejected and a new
        // 32-character id is made.
        prefs.edit().putString("dhid", body + HashUtil.md5("other")).commit();
        cached.set(null, null);
        String regenerated = DeviceInfo.getDhid(context);
        assertNotEquals(body, regenerated);
        assertEquals(32, regenerated.length());
    }

    @Test
    public void storedRecordsCopyAndParseBackWhole() throws Exception {
        // The no-argument constructor leaves every field other than funId at its default, and copy
        // must cope with that.
        EventRecord2 loaded = new EventRecord2(); // as DataStore reads a row
        loaded.funId = "rules_loaded";
        assertEquals("rules_loaded", loaded.copy().funId);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("k", "v");
        EventRecord2 made = new EventRecord2(Store.context(), "rules_json", params, 5, 0, null);
        EventRecord2 parsed = new EventRecord2(made.toJson().toString()); // seq 0 is left out
        assertEquals(made.chid, parsed.chid);
        assertEquals(made.versionCode, parsed.versionCode);
        // putExtra is called after parsing, and ext must still be JSON that holds the original
        // param k.
        parsed.putExtra("rt", "2");
        assertEquals("v", new JSONObject(parsed.ext).getString("k"));
    }

    @Test
    public void paramsCarryTheChannelAndWifiAndTextOfAnyScriptIsEncrypted() throws Exception {
        Map<String, String> extended = AnalyticsParams.getInstance().getExtendedParams();
        assertEquals(new MyApp().CHANNEL_ID, extended.get("chanId"));

        // wifi is up, but its connection info cannot be read
        Context context = Store.context();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric reports a connected Wi-Fi network, while the wrapper below hides the
        // WifiManager, so getWifiStatus must fall back to an empty bssid.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Context noWifiManager = new ContextWrapper(context) {
            @Override public Object getSystemService(String name) {
                return Context.WIFI_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        assertEquals("", WifiInfoUtil.getWifiStatus(noWifiManager).bssid);

        // A non-ASCII plaintext checks that the encryption takes text beyond ASCII; only the
        // 32-character result and its difference from the input are checked.
        String secret = AesEncryptor.encrypt("café", "0123456789abcdef", "fedcba9876543210");
        assertEquals(32, secret.length());
        assertNotEquals("café", secret);
    }
}
