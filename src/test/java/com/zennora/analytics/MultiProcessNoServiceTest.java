/*
 * Runs the agent in a process other than the main one with WkMultiProcessAgentService removed from
 * the package, and checks that each call is refused with a log warning. It also sends every
 * RemoteAgentInterface call through RemoteAgentProxy to a local stub, checking that each method
 * writes and reads its parcel in the same order, since the calls between processes rest on that.
 */
package com.zennora.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The agent in another process, without the service declared; and the binder's parcel order, which the calls
 * between processes rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MultiProcessNoServiceTest.NoServiceApp.class)
public class MultiProcessNoServiceTest {
    /** MyApp in a process other than the main one, with WkMultiProcessAgentService left out. */
    public static class NoServiceApp extends MultiProcessTest.OtherProcessApp {
        @Override
        public void onCreate() {
            // The service is removed before super.onCreate, so the agent already finds it missing
            // when it starts.
            shadowOf(getPackageManager()).removeService(new ComponentName(this, WkMultiProcessAgentService.class));
            super.onCreate();
        }
    }

    @Test
    public void callsAreRefusedWithWarning() {
        AnalyticsAgent2 agent = WkAnalyticsAgent.getAgentCore();
        agent.onResume("Game", 1L);
        agent.onPause("Game", 2L);
        // Each of these three calls must log its own refusal, which is what the count of 3 below
        // checks.
        agent.onEvent(true, "level", null, 3L, 4L);

        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WkAnalyticsAgent")) {
            messages.add(item.msg);
        }
        assertTrue(messages.toString(),
                messages.contains("WkMultiProcessAgentService not config in manifest for non-main process!!!"));
        int refused = 0;
        for (String message : messages) {
            refused += message.startsWith("WkAnalyticsAgent or WkMultiProcessAgent has not initialized") ? 1 : 0;
        }
        assertEquals(messages.toString(), 3, refused);
    }

    @Test
    public void proxyParcelsReachStubWithSameArguments() throws RemoteException {
        final List<String> calls = new ArrayList<String>();
        // The stub only records each call with its arguments, so any mismatch in parcel order
        // shows up as a wrong or shifted value.
        RemoteAgentInterface.RemoteAgentStub stub = new RemoteAgentInterface.RemoteAgentStub() {
            public void onResume(String activityName, long timeStamp) {
                calls.add("onResume " + activityName + " " + timeStamp);
            }
            public void onPause(String activityName, long timeStamp) {
                calls.add("onPause " + activityName + " " + timeStamp);
            }
            public void onPageStart(String pageName, long timeStamp) {
                calls.add("onPageStart " + pageName + " " + timeStamp);
            }
            public void onPageEnd(String pageName, long timeStamp) {
                calls.add("onPageEnd " + pageName + " " + timeStamp);
            }
            public void onEvent(boolean escape, String eventId, Map attributes, long timeStamp, long duration) {
                calls.add("onEvent " + escape + " " + eventId + " " + attributes + " " + timeStamp + " " + duration);
            }
        };
        // The proxy that asInterface gives a caller in another process.
        RemoteAgentInterface proxy = new RemoteAgentInterface.RemoteAgentStub.RemoteAgentProxy(stub);
        proxy.onResume("A", 1L);
        proxy.onPause("B", 2L);
        proxy.onPageStart("C", 3L);
        proxy.onPageEnd("D", 4L);
        // The map goes through the parcel too and must come back as {k=v}.
        proxy.onEvent(true, "E", Collections.singletonMap("k", "v"), 5L, 6L);
        // The list must match in order as well as content, since each proxy call runs straight to
        // the stub.
        assertEquals(Arrays.asList("onResume A 1", "onPause B 2", "onPageStart C 3", "onPageEnd D 4",
                "onEvent true E {k=v} 5 6"), calls);
    }
}
