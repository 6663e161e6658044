package com.zennora.analytics;

import static com.zennora.analytics.Store.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules under the agent's jobs: session expiry, sequence numbers, device id checksum. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsRulesTest {

    @Before
    public void store() {
        Store.context();
    }

    @Test
    public void sessionExpiresOnlyAfterItsWindowInTheBackground() throws Exception {
        SessionManager sessions = SessionManager.getInstance();
        AgentConfig.setSessionContinueMillis(60000);
        sessions.onResume2("rules_a");
        String first = sessions.getSessionId();
        sessions.onPause();
        sessions.onResume2("rules_b");
        assertEquals(first, sessions.getSessionId());

        AgentConfig.setSessionContinueMillis(0);
        Thread.sleep(20);
        sessions.onResume2("rules_c");
        assertEquals("no expiry in the foreground", first, sessions.getSessionId());
        sessions.onPause();
        Thread.sleep(20);
        sessions.onResume2("rules_d");
        assertNotEquals(first, sessions.getSessionId());
        Store.Row closed = one("sessione");
        assertEquals(first, closed.sid);
        assertEquals(closed.ext.getLong("end") - closed.ext.getLong("start"), closed.ext.getLong("dur"));
        sessions.onPause();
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
        seq.setAccessible(true);
        ((AtomicLong) seq.get(sequence)).set(0);
        assertTrue(sequence.nextSeq() > b);
    }

    @Test
    public void storedDeviceIdCountsOnlyWithItsChecksum() throws Exception {
        Context context = Store.context();
        SharedPreferences prefs = context.getSharedPreferences("__wk_agent_dhid", Context.MODE_PRIVATE);
        String id = DeviceInfo.getDhid(context);
        for (int i = 0; i < 250 && prefs.getString("dhid", "").length() != 64; i++) {
            Thread.sleep(20);
        }
        assertEquals(id + HashUtil.md5(id), prefs.getString("dhid", ""));

        Field cached = DeviceInfo.class.getDeclaredField("dhid");
        cached.setAccessible(true);
        String body = HashUtil.md5("rules-device");
        prefs.edit().putString("dhid", body + HashUtil.md5(body)).commit();
        cached.set(null, null); // a new process
        assertEquals(body, DeviceInfo.getDhid(context));

        prefs.edit().putString("dhid", body + HashUtil.md5("other")).commit();
        cached.set(null, null);
        String regenerated = DeviceInfo.getDhid(context);
        assertNotEquals(body, regenerated);
        assertEquals(32, regenerated.length());
    }
}
