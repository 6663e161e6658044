/*
 * Runs the agent that MyApp starts against a local CollectionServer and checks, in five ordered
 * steps, what reaches the server. Stored events stay until an upload is accepted, core records are
 * resent with a higher rt until accepted, and debug mode uploads at once. Daily and upgrade events
 * go out when due, and record files carry events while the database fails. Steps swap in a server
 * with another key to force unaccepted uploads, then reset the real URL. await polls a check while
 * running the main looper and poking the agent, and the helpers read the server's accepted events
 * by funId.
 */
package com.zennora.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import collectionserver.CollectionServer;
import com.solbevia.librarywifi.MyApp;
import com.zennora.analytics.TriggerManager.TriggerPolicy;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the agent that MyApp starts records reaches the collection server stand-in. The
 * agent lives for the whole class and only the first test's Application carries its activity
 * callbacks, hence the order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {
    /**
     * Kept so the class can reset the zone it changes.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private static CollectionServer server;
    private static String url;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass public static void startServer() throws Exception {
        // DailyReporter sends again in hours 0 and 23 (a documented quirk): keep the local hour at 12.
        long utcHour = System.currentTimeMillis() / 3600000 % 24;
        // Offsets the zone by 12 minus the UTC hour. For example, UTC hour 3 gives GMT+09:00 and
        // UTC hour 20 gives GMT-08:00, both local hour 12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        server = new CollectionServer(new MyApp().MD5_KEY);
        url = server.start();
        System.setProperty(UploadUrls.SERVER_PROPERTY, url);
    }

    @AfterClass public static void stopServer() {
        server.stop();
        TimeZone.setDefault(ZONE);
    }

    /** ActivityIgnoreFilter skips activities without content. */
    public static class Screen extends Activity {
        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            setContentView(new View(this));
        }
    }

    @Test public void step1_storedEventsLeaveTheStoreOnlyWhenAccepted() throws Exception {
        ReportManager reports = ReportManager.getInstance(ctx);
        // A core record that comes while another is being sent waits for a trigger.
        await("$new_deviceid upload over", () -> reports.getLastTriggerTime() > 0, null);
        // Built only after the device id upload is over, so the sessions record is sent at once
        // instead of waiting.
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // foreground counts after 300 ms
        await("sessions sent at once", () -> rts("sessions").contains("1"), null);
        // Uploads signed with the app's key do not match this server, so nothing sent to it is
        // accepted.
        CollectionServer wrong = new CollectionServer("another key");
        System.setProperty(UploadUrls.SERVER_PROPERTY, wrong.start());
        try {
            WkAnalyticsAgent.onEvent("step1_event");
            // Pausing, stopping and destroying the screen stores its page and duration events.
            screen.pause().stop().destroy();
            await("lifecycle events stored", () -> stored("step1_event") && stored("$auto_page_e") && stored("$app_dur"), null);
            EventRecorder recorder = EventRecorder.getInstance(ctx);
            long before = System.currentTimeMillis();
            // Going to the background triggers the recorder; its last trigger time passing before
            // shows that it tried.
            TriggerManager.getInstance().onGotoBackground();
            await("an upload to the wrong key", () -> recorder.getLastTriggerTime() > before, null);
            assertTrue(wrong.requests() > 0);
            assertTrue(wrong.events().isEmpty());
            assertTrue(stored("step1_event") && stored("$auto_page_e") && stored("$app_dur"));
        } finally {
            System.setProperty(UploadUrls.SERVER_PROPERTY, url);
            wrong.stop();
        }
        // Ten more events bring the store to MAX_COUNT, whose upload must carry the earlier three
        // as well, each exactly once.
        for (int i = 0; i < 10; i++) {
            WkAnalyticsAgent.onEvent("step1_more"); // the store reaches MAX_COUNT
        }
        await("upload on MAX_COUNT", () -> rts("step1_event").size() == 1 && rts("$auto_page_e").size() == 1
                && rts("$app_dur").size() == 1 && rts("step1_more").size() == 10, null);
        await("removed once accepted", () -> !stored("step1_event") && !stored("$app_dur"), null);
    }

    @Test public void step2_coreRecordsStayInRecordStorageUntilAccepted() throws Exception {
        // rt in ext counts the sends; 1 marks the first.
        await("$new_deviceid sent at once at start", () -> rts("$new_deviceid").contains("1"), null);
        ReportManager reports = ReportManager.getInstance(ctx);
        CollectionServer wrong = new CollectionServer("another key");
        System.setProperty(UploadUrls.SERVER_PROPERTY, wrong.start());
        try {
            reports.reportNewDevice();
            // Each round pokes MAX_COUNT until the wrong server has seen a request.
            await("an upload to the wrong key", () -> wrong.requests() > 0, () -> reports.trigger(TriggerPolicy.MAX_COUNT));
            Thread.sleep(300);
            // The unaccepted record is still counted after the failed upload.
            assertEquals(1, reports.getCount());
        } finally {
            System.setProperty(UploadUrls.SERVER_PROPERTY, url);
            wrong.stop();
        }
        // Back on the real server, the next MAX_COUNT resends the record with rt 2.
        await("resent with rt 2", () -> rts("$new_deviceid").contains("2"), () -> reports.trigger(TriggerPolicy.MAX_COUNT));
        await("removed once accepted", () -> reports.getCount() == 0, null);

        // A session that crossed midnight is sent once more, tagged newday, and not on later pauses.
        EventRecord2 yesterday = last(reports, "lastSessionRecord");
        // Moving both times a day back makes the pause see the session as crossing midnight.
        last(reports, "lastRecord").cts -= 24 * 3600 * 1000L;
        yesterday.cts = last(reports, "lastRecord").cts;
        reports.onPause();
        // The session record is replaced once the newday one has gone out.
        await("newday sent", () -> newdays() == 1 && last(reports, "lastSessionRecord") != yesterday, null);
        reports.onResume();
        reports.onPause();
        // Gives any second newday a second to arrive before counting.
        Thread.sleep(1000);
        assertEquals(1, newdays());
    }

    @Test public void step3_debugModeUploadsEachEventAtOnce() throws Exception {
        WkAnalyticsAgent.setDebugMode(true);
        try {
            WkAnalyticsAgent.onEvent("step3_event");
            await("step3_event uploaded", () -> rts("step3_event").size() == 1, null);
        } finally {
            WkAnalyticsAgent.setDebugMode(false);
        }
        // Uploaded at once, the event is not left in the store.
        assertFalse(stored("step3_event"));
    }

    @Test public void step4_dcdauOnceADayAndUpdateAfterAnUpgrade() throws Exception {
        DailyReporter daily = DailyReporter.getInstance();
        await("dcdau sent at start", () -> rts("dcdau").size() == 1 && daily.readLastReportTime() != -1, null);
        // A second trigger on the same day must send no second dcdau.
        daily.trigger(TriggerPolicy.GOTO_BACKGROUND);
        Thread.sleep(1000);
        assertEquals(1, rts("dcdau").size());

        AppVersionTracker tracker = new AppVersionTracker(ctx);
        tracker.trigger(TriggerPolicy.PROCESS_START); // first run: keeps the version only
        PackageInfo info = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        SharedPreferences prefs = ctx.getSharedPreferences("__wk_agent_sdk_33", Context.MODE_PRIVATE);
        // The version is kept in these preferences under key ab.
        await("version kept", () -> prefs.getLong("ab", -1) == info.versionCode, null);
        // A later update time and a higher version code make the next trigger look like an
        // upgrade.
        info.lastUpdateTime = info.firstInstallTime + 1000;
        info.setLongVersionCode(info.versionCode + 1);
        tracker.trigger(TriggerPolicy.PROCESS_START);
        await("$update uploaded", () -> exts("$update").size() == 1, () -> TriggerManager.getInstance().onGotoBackground());
        // lastVersionCode carries the version from before the bump.
        assertEquals(String.valueOf(info.versionCode - 1), exts("$update").get(0).getString("lastVersionCode"));
    }

    @Test public void step5_recordFilesAreUploadedWhenTheDatabaseFails() throws Exception {
        RecordStore files = DataStore.getInstance(ctx).getEventStore();
        CachedEventUploader uploader = new CachedEventUploader(ctx);
        // While this is set, events are expected to go to record files instead of the database.
        AgentConfig.dbFailureMock = true;
        try {
            // 21 events: 20 fill one file, and the 21st starts another.
            for (int i = 0; i < 21; i++) {
                WkAnalyticsAgent.onEvent("step5_event"); // 20 records fill a file
            }
            // Keeps triggering the uploader until at least 21 events have reached the server.
            await("events from the files", () -> exts("step5_event").size() >= 21, () -> uploader.trigger(TriggerPolicy.MAX_COUNT));
        } finally {
            AgentConfig.dbFailureMock = false;
        }
        await("files deleted once accepted", () -> files.listRecordFiles().isEmpty(), null);
        // One more trigger after the files are gone must send nothing new.
        uploader.trigger(TriggerPolicy.MAX_COUNT);
        Thread.sleep(500);
        assertEquals(21, exts("step5_event").size());
        for (JSONObject ext : exts("step5_event")) {
            assertEquals("1", ext.getString("txt"));
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Polls check for up to a minute, running the main looper and, between polls, poke. */
    static void await(String what, Check check, Runnable poke) throws Exception {
        // One minute of wall time; the assert fails once it passes with the check still false.
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            if (poke != null) {
                poke.run();
            }
            // Half a second of looper and real time between polls.
            Store.idle(500);
        }
    }

    /**
     * True while the agent's DataStore still holds an event with this funId.
     */
    private boolean stored(String funId) {
        for (EventRecord2 event : DataStore.getInstance(ctx).loadEvents()) {
            if (funId.equals(event.funId)) {
                return true;
            }
        }
        return false;
    }

    /** The ext of each event with this funId that the server accepted. */
    private static List<JSONObject> exts(String funId) throws Exception {
        List<JSONObject> exts = new ArrayList<JSONObject>();
        for (JSONObject event : server.events()) {
            if (funId.equals(event.optString("funId"))) {
                // A missing ext reads as an empty object.
                exts.add(new JSONObject(event.optString("ext", "{}")));
            }
        }
        return exts;
    }

    @SuppressWarnings("unchecked")
    private static EventRecord2 last(ReportManager reports, String name) throws Exception {
        Field field = ReportManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((AtomicReference<EventRecord2>) field.get(reports)).get();
    }

    private static int newdays() throws Exception {
        int count = 0;
        for (JSONObject ext : exts("sessions")) {
            count += "1".equals(ext.optString("newday")) ? 1 : 0;
        }
        return count;
    }

    private static List<String> rts(String funId) throws Exception {
        List<String> rts = new ArrayList<String>();
        for (JSONObject ext : exts(funId)) {
            // An ext with no rt adds an empty string.
            rts.add(ext.optString("rt"));
        }
        return rts;
    }
}
