/*
 * Runs the app's MainActivity under Robolectric with Unity's calls replayed from the "calls"
 * system property, then sends the activity to the background and prints the windows, the messages
 * Unity got and the events the collection server received. A CollectionServer is started once for
 * the class, and its address is published under UploadUrls.SERVER_PROPERTY before any activity
 * exists. Each replayed call is found by reflection on MainActivity and followed by idle(), which
 * runs the main looper while the background threads work. After the pause and stop, the test polls
 * the server through appDurs() and the DataStore's event count until the uploads have landed.
 */
package com.solbevia.librarywifi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import collectionserver.CollectionServer;
import com.unity3d.player.UnityPlayer;
import com.zennora.analytics.DataStore;
import com.zennora.analytics.UploadUrls;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: MyApp and MainActivity under Robolectric, with Unity's part played by the calls in
 * the system property "calls" (space separated, e.g. "CallJavaShowBanner ShowImg:true
 * CallJavaRecordEventCnt:level_start CallJavaRecordEventData:level_end:score=10,stars=3"). Prints
 * the windows after the last call, what reaches Unity and what the analytics collection server
 * stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
	private static CollectionServer server;

	@BeforeClass public static void startServer() throws Exception
	{
		// The server is built with the same MD5_KEY that a MyApp instance holds.
		server = new CollectionServer(new MyApp().MD5_KEY);
		// Set in @BeforeClass so the property is already in place when MainActivity is built in
		// run().
		System.setProperty(UploadUrls.SERVER_PROPERTY, server.start());
	}

	@AfterClass public static void stopServer()
	{
		server.stop();
	}

	@Test public void run() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Gives the start-up work half a second, on the looper and on real threads, before the
		// screen is read.
		idle(500);
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
		{
			View view = content.getChildAt(i);
			System.out.println("On screen: " + view.getClass().getSimpleName()
					+ (view.getId() == R.id.splash_container ? " (splash_container)" : ""));
		}
		// With the property unset, the empty text splits to a single empty string, which the check
		// below skips, so no call is made.
		for (String call : System.getProperty("calls", "").trim().split("\\s+"))
		{
			if (call.isEmpty()) { continue; }
			// The limit of 3 keeps any further colons in the last part:
			// "CallJavaRecordEventData:level_end:score=10,stars=3" gives the name, "level_end" and
			// "score=10,stars=3".
			String[] parts = call.split(":", 3);
			System.out.println("Unity calls " + call);
			if (parts.length == 1)
			{
				MainActivity.class.getMethod(parts[0]).invoke(activity);
			}
			else if (parts.length == 2)
			{
				// "ShowImg:true" finds ShowImg's one parameter; a boolean parameter turns any text
				// other than "true" (in any case) into false, an int parameter throws
				// NumberFormatException on bad text, and any other type gets the text itself.
				Method m = oneParameter(parts[0]);
				Class<?> type = m.getParameterTypes()[0];
				m.invoke(activity, type == boolean.class ? Boolean.valueOf(Boolean.parseBoolean(parts[1]))
						: type == int.class ? (Object) Integer.valueOf(Integer.parseInt(parts[1])) : parts[1]);
			}
			else
			{
				HashMap<String, String> map = new HashMap<String, String>();
				for (String pair : parts[2].split(","))
				{
					// A pair without "=" maps its key to an empty value, and a key given twice
					// keeps its last value.
					String[] kv = pair.split("=", 2);
					map.put(kv[0], kv.length > 1 ? kv[1] : "");
				}
				Method m = MainActivity.class.getMethod(parts[0], String.class, HashMap.class);
				m.invoke(activity, parts[1], map);
			}
			idle(200);
		}
		// The shadow window manager lists every view added as a window, so popups and banners show
		// up here as well as the activity's own window.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews())
		{
			System.out.println("Window: " + view.getClass().getSimpleName()
					+ (view.getVisibility() == View.VISIBLE ? " visible" : " hidden"));
		}
		// Going to the background records $app_dur and uploads what the analytics store holds;
		// the uploads queue behind the start-delay triggers, so wait for them, at most about 30 s.
		int before = appDurs();
		// Pause comes before stop, in the order Android uses when an app goes to the background.
		controller.pause().stop();
		long end = System.currentTimeMillis() + 30000;
		do
		{
			idle(200);
		}
		// The loop goes on while no new $app_dur has arrived or the store still holds events, and
		// it stops at the 30 s deadline either way.
		while (System.currentTimeMillis() < end
				&& (appDurs() == before || DataStore.getInstance(activity).getEventCount() > 0));
		for (String message : UnityPlayer.messages)
		{
			System.out.println("Unity received " + message);
		}
		for (JSONObject event : server.events())
		{
			System.out.println("Server received " + event);
		}
	}

	/** MainActivity's public method of the given name that takes one parameter. */
	private static Method oneParameter(String name) throws NoSuchMethodException
	{
		// getMethods returns only public methods, inherited ones included, in no fixed order, so
		// with several one-parameter overloads any one of them may be picked.
		for (Method m : MainActivity.class.getMethods())
		{
			if (m.getName().equals(name) && m.getParameterCount() == 1) { return m; }
		}
		throw new NoSuchMethodException("MainActivity." + name + " with one parameter");
	}

	/** The number of $app_dur events that the server has received. */
	private static int appDurs()
	{
		int n = 0;
		for (JSONObject event : server.events())
		{
			// optString gives an empty string when funId is missing, so such events are not
			// counted.
			if ("$app_dur".equals(event.optString("funId"))) { n++; }
		}
		return n;
	}

	/** Runs the main looper while the background threads work, for about the given time. */
	private static void idle(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		do
		{
			// idleFor moves the looper's clock on by 50 ms and runs what fell due, and the real
			// sleep lets the background threads keep pace with that clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		while (System.currentTimeMillis() < end);
	}
}
