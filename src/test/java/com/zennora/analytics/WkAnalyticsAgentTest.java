/*
 * Runs the agent's public event calls under Robolectric and reads the stored rows back through
 * Store's helpers, which find rows by event id and expose each row's session id (sid), sequence
 * number (seq) and parameter JSON (ext). Store.context() runs before every test, ahead of any
 * agent call. The tests check that parameters and durations are merged into ext and that empty ids
 * are refused. They also check that page starts and ends pair up, and that user and payment calls
 * record their events with the $uid of the latest sign-in.
 */
package com.zennora.analytics;

import static com.zennora.analytics.Store.await;
import static com.zennora.analytics.Store.one;
import static com.zennora.analytics.Store.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The agent's event calls reach wkagent_ce.db. The lifecycle and settings tests use the
 * activity lifecycle, which only a JVM's first application reports: they have their own classes.
 */
@RunWith(RobolectricTestRunner.class)
public class WkAnalyticsAgentTest {

    @Before
    public void store() {
        // Only the call's effect matters; the returned context is dropped.
        Store.context();
    }

    @Test
    public void onEventStoresParamsDurationSessionAndSequence() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("level", "3");
        // event_params keeps this "dur" as "1", but event_timed also passes an explicit 1500,
        // which wins: its row holds "1500".
        params.put("dur", "1");
        // An empty id and a blank one are both refused, so neither leaves a row.
        WkAnalyticsAgent.onEvent("");
        WkAnalyticsAgent.onEvent("   ");
        WkAnalyticsAgent.onEvent("event_plain");
        WkAnalyticsAgent.onEvent("event_params", params);
        WkAnalyticsAgent.onEvent("event_timed", params, 1500);
        // A leading $ marks ids the agent uses for its own events ($register and the others
        // below), so this call is expected to be stored under c_$event and never under its own id.
        WkAnalyticsAgent.onEvent("$event");

        // Rows are read only after all six calls have been made.
        Store.Row plain = one("event_plain");
        Store.Row withParams = one("event_params");
        Store.Row timed = one("event_timed");
        assertEquals("3", withParams.ext.getString("level"));
        assertEquals("1", withParams.ext.getString("dur"));
        assertEquals("1500", timed.ext.getString("dur"));
        for (Store.Row row : new Store.Row[]{plain, withParams, timed}) {
            // No lifecycle runs in this class, so all three rows must carry whatever session
            // SessionManager holds at read time.
            assertEquals(SessionManager.getInstance().getSessionId(), row.sid);
            assertTrue(row.seq > 0);
        }
        // Only neighbouring rows are compared; plain and timed are not checked against each other.
        assertTrue(plain.seq != withParams.seq && withParams.seq != timed.seq);
        // reserved ids are escaped; empty ones refused
        one("c_$event");
        assertTrue(rows("$event").isEmpty());
        assertTrue(rows("").isEmpty() && rows("   ").isEmpty());
    }

    @Test
    public void pageStartAndEndRecordPagesAndPagee() throws Exception {
        // Each step waits for its row before the next call, so starts.get(0) and get(1) are in
        // call order.
        WkAnalyticsAgent.onPageStart("page_menu");
        await("pages", 1);
        // Taken after page_menu's start is stored and before page_level starts, so it bounds
        // page_level's duration from below.
        long before = System.currentTimeMillis();
        WkAnalyticsAgent.onPageStart("page_level");
        await("pages", 2);
        // page_menu is ended while page_level is the open page, so its end row carries no "dur".
        WkAnalyticsAgent.onPageEnd("page_menu");
        await("pagee", 1);
        // The 100 ms sleep gives the lower bound checked on page_level's duration.
        Thread.sleep(100);
        WkAnalyticsAgent.onPageEnd("page_level");
        long after = System.currentTimeMillis();

        List<Store.Row> starts = await("pages", 2);
        JSONObject menu = starts.get(0).ext;
        JSONObject level = starts.get(1).ext;
        assertEquals("page_menu", menu.getString("page"));
        assertFalse(menu.has("pre"));
        assertEquals("page_level", level.getString("page"));
        // "pre" names the page started before this one; the first page has none.
        assertEquals("page_menu", level.getString("pre"));

        // only the end of the open page carries its duration
        List<Store.Row> ends = await("pagee", 2);
        JSONObject menuEnd = ends.get(0).ext;
        JSONObject levelEnd = ends.get(1).ext;
        assertEquals("page_menu", menuEnd.getString("page"));
        assertFalse(menuEnd.has("dur"));
        assertEquals("page_level", levelEnd.getString("page"));
        long dur = levelEnd.getLong("dur");
        // Example: page_level starts after `before` and ends before `after`, so with the 100 ms
        // sleep, 100 <= dur <= after - before.
        assertTrue(dur + " ms", dur >= 100 && dur <= after - before);
    }

    @Test
    public void userAndPaymentCallsRecordTheirEvents() throws Exception {
        // dropped by the guards: empty ids, negative amounts
        WkAnalyticsAgent.onRegister("qq", "");
        WkAnalyticsAgent.onPayStart("order0", -1.0, "gem", 10, WkAnalyticsAgent.PaySource.Alipay);
        WkAnalyticsAgent.onCharge(-0.5);
        WkAnalyticsAgent.onPurchase("", 1, 1.0);
        WkAnalyticsAgent.onUse(null, 1);

        WkAnalyticsAgent.onRegister("qq", "u1");
        // The sign-in as u2 replaces u1, and every later event below carries $uid u2.
        WkAnalyticsAgent.onProfileSignIn("wx", "u2");
        WkAnalyticsAgent.onPayStart("order1", 6.0, "gem", 60, WkAnalyticsAgent.PaySource.Alipay);
        WkAnalyticsAgent.onPaySuccess("order1");
        WkAnalyticsAgent.onPayCancel("order2");
        WkAnalyticsAgent.onPayError("order3", "E42");
        WkAnalyticsAgent.onCharge(6.0);
        WkAnalyticsAgent.onReward(5, "daily");
        WkAnalyticsAgent.onPurchase("sword", 2, 10.5);
        WkAnalyticsAgent.onUse("potion", 1);
        WkAnalyticsAgent.onProfileSignOff();

        assertParams(one("$register"), "provider", "qq", "$uid", "u1");
        assertParams(one("$login"), "provider", "wx", "$uid", "u2");
        // Amounts are doubles and come out as "6.0"; the int count 60 comes out as "60".
        assertParams(one("$paystart"), "orderId", "order1", "cash", "6.0", "item", "gem",
                "number", "60", "source", "2", "$uid", "u2");
        assertParams(one("$paysuccess"), "orderId", "order1", "cash", "6.0", "source", "2", "$uid", "u2");
        assertParams(one("$paycancel"), "orderId", "order2", "$uid", "u2");
        assertParams(one("$payerror"), "orderId", "order3", "label", "E42", "$uid", "u2");
        assertParams(one("$charge"), "amount", "6.0", "$uid", "u2");
        // The int reward 5 is stored as "5.0".
        assertParams(one("$reward"), "amount", "5.0", "reason", "daily", "$uid", "u2");
        assertParams(one("$purchase"), "item", "sword", "number", "2", "amount", "10.5", "$uid", "u2");
        assertParams(one("$use"), "item", "potion", "number", "1", "$uid", "u2");
        // $logout is recorded after onProfileSignOff and still carries u2.
        assertParams(one("$logout"), "$uid", "u2");
    }

    /**
     * pairs alternates key and expected value; the key is also the assertion message. An odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static void assertParams(Store.Row row, String... pairs) throws Exception {
        for (int i = 0; i < pairs.length; i += 2) {
            assertEquals(pairs[i], pairs[i + 1], row.ext.getString(pairs[i]));
        }
    }
}
