/*
 * Checks the app list from end to end. A second package is installed in the shadow package
 * manager, and advancing the main looper by one flush interval lets the trigger timer fire. The
 * agent then records and uploads a $applist event, which the local CollectionServer receives. The
 * class starts that server once with MyApp's MD5 key and points UploadUrls at it through a system
 * property. After the upload, AppListStore must hold no list.
 */
package com.zennora.analytics;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import collectionserver.CollectionServer;
import com.solbevia.librarywifi.MyApp;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app list, from AnalyticsAgent2's registration under MAX_DELAY. */
@RunWith(RobolectricTestRunner.class)
public class TrackersTest {
    private static CollectionServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Given the app's own key, so the agent's signed uploads match it.
        server = new CollectionServer(new MyApp().MD5_KEY);
        // start returns the URL, which the agent reads through this property.
        System.setProperty(UploadUrls.SERVER_PROPERTY, server.start());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void appListIsRecordedAfterStartAndReachesServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);

        // The first MAX_DELAY tick of the trigger timer that the start set going.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AgentConfig.getFlushInterval()));
        // Up to 20 s, since the upload runs on the agent's threads after the looper tick.
        JSONObject event = Await.until("$applist event", 20000, () -> {
            for (JSONObject e : server.events()) {
                if ("$applist".equals(e.optString("funId"))) {
                    return e;
                }
            }
            return null;
        });
        // ext is JSON text whose apps field is a comma-separated package list.
        List<String> apps = Arrays.asList(new JSONObject(event.getString("ext")).getString("apps").split(","));
        // containsAll allows other packages in the list; on failure the message shows the whole
        // list.
        assertTrue(apps.toString(), apps.containsAll(Arrays.asList(app.getPackageName(), "com.example.other")));
        // Uploaded, so the recorded list is cleared.
        Await.until("cleared list", 5000, () -> new AppListStore(app).getAppList() == null);
    }
}
