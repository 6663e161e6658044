/*
 * Runs the agent in a ":remote" process that has WkMultiProcessAgentService declared, and checks
 * that calls made there reach the main process's agent core through the service. OtherProcessApp
 * fakes the process list and hands out a real service binder before MyApp starts. The test then
 * swaps WkAnalyticsAgent's static agentCore for a MainProcessCore, so the service forwards to it,
 * and waits until the three calls have been recorded.
 */
package com.zennora.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;

import com.solbevia.librarywifi.MyApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The agent in another process, with the service declared: a process other than the main one forwards to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MultiProcessTest.OtherProcessApp.class)
public class MultiProcessTest {
    /**
     * MyApp started in a process of its own, ":remote", rather than the main one. Binding the
     * declared service hands out the binder of a real WkMultiProcessAgentService.
     */
    public static class OtherProcessApp extends MyApp {
        @Override
        public void onCreate() {
            // The only running process is named package + ":remote" under this pid, so the agent
            // sees itself outside the main process.
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                    getPackageName() + ":remote", android.os.Process.myPid(), null);
            shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
            // Binding the service's ComponentName now returns the binder of a
            // WkMultiProcessAgentService built and created here.
            shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, WkMultiProcessAgentService.class),
                    Robolectric.buildService(WkMultiProcessAgentService.class).create().get().onBind(new Intent()));
            // Both shadows are set up before super.onCreate, because MyApp's start-up reads the
            // process list and binds the service.
            super.onCreate();
        }
    }

    /** The agent core of the main process, where the service hands the calls. */
    static class MainProcessCore extends AnalyticsAgent2 {
        /**
         * The list is synchronized because the calls are added on the service's side rather than
         * on the test thread.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        void onResume(String activityName, long timeStamp) {
            calls.add("onResume " + activityName + " " + timeStamp);
        }

        @Override
        void onPause(String activityName, long timeStamp) {
            calls.add("onPause " + activityName + " " + timeStamp);
        }

        @Override
        void onEvent(boolean escape, String eventId, Map<String, String> attributes, long timeStamp, long duration) {
            calls.add("onEvent " + escape + " " + eventId + " " + attributes + " " + timeStamp + " " + duration);
        }
    }

    @Test
    public void callsReachMainProcessCoreThroughService() throws Exception {
        // The core is fetched before agentCore is replaced, so this one is the forwarding core of
        // the ":remote" process.
        AnalyticsAgent2 agent = WkAnalyticsAgent.getAgentCore();
        // The service runs in this JVM too: it reaches the core that WkAnalyticsAgent holds, which
        // from here on stands for the main process's one.
        MainProcessCore mainCore = new MainProcessCore();
        Field core = WkAnalyticsAgent.class.getDeclaredField("agentCore");
        core.setAccessible(true);
        core.set(null, mainCore);

        agent.onResume("Game", 1L);
        agent.onPause("Game", 2L);
        agent.onEvent(true, "level", Collections.singletonMap("n", "3"), 3L, 4L);
        // The forwarding is asynchronous, so the test waits up to 5 s for all three calls.
        Await.until("three forwarded calls", 5000, () -> mainCore.calls.size() >= 3);
        List<String> calls = new ArrayList<String>(mainCore.calls);
        // Sorting makes the check independent of the order in which the forwarded calls arrive.
        Collections.sort(calls);
        assertEquals(Arrays.asList("onEvent true level {n=3} 3 4", "onPause Game 2", "onResume Game 1"), calls);
    }
}
