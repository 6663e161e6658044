package com.solbevia.librarywifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.zennora.analytics.AnalyticsParams;
import com.zennora.analytics.DataStore;
import com.zennora.analytics.EventRecord2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Drives MainActivity the way Unity does; the Xiaomi SDK stand-ins answer on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private List<String> startup;

	@Before public void start()
	{
		UnityPlayer.messages.clear();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		startup = sent();
	}

	/** Leaves the singletons as a closed activity does (SplashActivity's pause state). */
	@After public void close()
	{
		controller.pause().stop().destroy();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** What reached Unity since the last call, as Unity's OnResponseClient tags. */
	private static List<String> sent()
	{
		idle();
		List<String> tags = new ArrayList<String>();
		for (String m : UnityPlayer.messages)
		{
			tags.add(m.replace("SDKConntroller.OnResponseClient(", "").replace(")", ""));
		}
		UnityPlayer.messages.clear();
		return tags;
	}

	/** The last window the activity added whose view is of the given type. */
	private <T extends View> T windowView(Class<T> type)
	{
		T found = null;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews())
		{
			if (type.isInstance(v)) { found = type.cast(v); }
		}
		return found;
	}

	private boolean backFinishes()
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return activity.isFinishing();
	}

	@Test public void startInitsAnalyticsAccountAndAdSdk()
	{
		assertEquals("xiaomi1_jump", AnalyticsParams.getInstance().getChannelId());
		assertNotNull(MyApp.XiaomiAccountSDKAppInfo);
		assertSame(MyApp.XiaomiAccountSDKAppInfo, MiCommplatform.appInfo);
		assertEquals(Arrays.asList("SuccessInitXiaomiADSDK"), startup);
		activity.CallJavaCheckXiaomiADSDK();
		assertEquals(Arrays.asList("SuccessInitXiaomiADSDK"), sent());
	}

	@Test public void splashShowsAdHoldsBackAndHides()
	{
		SplashActivity.getInstance().xiaomiADSplash = null; // the worker outlives activities
		ViewGroup container = activity.findViewById(R.id.splash_container);
		assertTrue(container.isShown());
		activity.CallJavaShowSplashAds();
		sent();
		assertEquals(1, container.getChildCount());
		assertFalse(backFinishes());

		SplashActivity.getInstance().onAdFailed("no fill");
		assertEquals(Arrays.asList("FailLoadXiaomiADSplash"), sent());
		assertEquals(0, container.getChildCount());
		activity.CallJavaShowSplashAds(); // the failed worker is recycled, a new one shows
		sent();
		assertEquals(1, container.getChildCount());

		activity.NoSplashAds();
		idle();
		assertNull(activity.findViewById(R.id.splash_container));
		activity.CallJavaCloseSplashAds();
		assertTrue(backFinishes());
	}

	@Test public void bannerLoadsShowsAndRecycles()
	{
		MyBanner.getInstance().xiaomiADBanner = null; // the worker outlives activities
		activity.CallJavaSetBannerPara("banner-7");
		activity.CallJavaShowBanner();
		assertEquals(Arrays.asList("SuccessLoadXiaomiADBanner", "SuccessShowXiaomiADBanner"), sent());
		ViewGroup banner = windowView(LinearLayout.class);
		assertEquals(1, banner.getChildCount());
		activity.CallJavaHideBanner();
		idle();
		assertEquals(0, banner.getChildCount());
		activity.CallJavaShowBanner();
		assertEquals(Arrays.asList("SuccessLoadXiaomiADBanner", "SuccessShowXiaomiADBanner"), sent());
		assertEquals(1, banner.getChildCount());
	}

	@Test public void bannerIdFallsBackOnlyWhenEmpty()
	{
		activity.CallJavaSetBannerPara("");
		activity.CallJavaShowBanner();
		assertEquals(Arrays.asList("SuccessLoadXiaomiADBanner", "SuccessShowXiaomiADBanner"), sent());
		activity.CallJavaSetBannerPara(null);
		activity.CallJavaShowBanner();
		assertEquals(Arrays.asList("FailLoadXiaomiADBannerMax"), sent());
	}

	// Also the load after a shown one and after a dismissed one
	@Test public void interstitialLoadsThenShowsThenLoadsAgain()
	{
		activity.CallJavaPopupAd();
		assertEquals(Arrays.asList("SuccessLoadXiaomiADInterstitial"), sent());
		activity.CallJavaPopupAd();
		assertEquals(Arrays.asList("SuccessShowXiaomiADInterstitial"), sent());
		activity.CallJavaPopupAd();
		assertEquals(Arrays.asList("SuccessLoadXiaomiADInterstitial"), sent());
		MyInterstital.getInstance().onAdDismissed(); // the user closes it, as the SDK reports
		assertEquals(Arrays.asList("SuccessDismissXiaomiADInterstitial"), sent());
		activity.CallJavaPopupAd();
		assertEquals(Arrays.asList("SuccessLoadXiaomiADInterstitial"), sent());
	}

	@Test public void rewardVideoPlaysOnlyWhenLoaded()
	{
		activity.CallJavaPlayRewardVideoAD();
		assertEquals(Arrays.asList(), sent());
		activity.CallJavaLoadRewardVideoAD();
		assertEquals(Arrays.asList("XiaomiADRewardVideoLoaded"), sent());
		activity.CallJavaPlayRewardVideoAD();
		assertEquals(Arrays.asList("XiaomiADRewardVideoStart", "XiaomiADRewardVideoUsedUp",
				"XiaomiADRewardVideoComplete"), sent());
		activity.CallJavaPlayRewardVideoAD();
		assertEquals(Arrays.asList(), sent());
	}

	@Test public void rewardVideoUsedUpWhenLoadedCountIsSpent()
	{
		MyRewardVideo videos = MyRewardVideo.getInstance();
		videos.onAdLoaded(2);
		videos.onVideoStart();
		assertEquals(Arrays.asList("XiaomiADRewardVideoLoaded", "XiaomiADRewardVideoStart"), sent());
		videos.onVideoStart();
		assertEquals(Arrays.asList("XiaomiADRewardVideoStart", "XiaomiADRewardVideoUsedUp"), sent());
		videos.onAdDismissed(); // closed before the end: no reward
		assertEquals(Arrays.asList(), sent());
	}

	@Test public void loginAndItsResultReachUnity()
	{
		activity.CallJavaLoginXiaomi();
		assertEquals(Arrays.asList("ReceiveXiaomiAccountCallback"), sent());
		activity.finishLoginProcess(-102, new MiAccountInfo());
		assertEquals(Arrays.asList("ReceiveXiaomiAccountCallback"), sent());
	}

	@Test public void gameEventsReachTheAnalyticsStore() throws Exception
	{
		activity.CallJavaRecordEventCnt("level_start");
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("score", "10");
		activity.CallJavaRecordEventData("level_end", data);
		EventRecord2 start = null;
		EventRecord2 end = null;
		for (int i = 0; i < 100 && (start == null || end == null); i++)
		{
			idle();
			Thread.sleep(100);
			for (EventRecord2 e : DataStore.getInstance(activity).loadEvents())
			{
				if ("level_start".equals(e.funId)) { start = e; }
				if ("level_end".equals(e.funId)) { end = e; }
			}
		}
		assertNotNull(start);
		assertNotNull(end);
		assertEquals("10", new JSONObject(end.ext).getString("score"));
	}

	// The mask window that Unity shows and hides
	@Test public void maskWindowIsAddedHiddenAndShowImgTogglesIt()
	{
		ImageView mask = windowView(ImageView.class);
		assertTrue(mask.isAttachedToWindow());
		assertNotNull(mask.getDrawable());
		assertEquals(View.INVISIBLE, mask.getVisibility());
		activity.ShowImg(true);
		assertEquals(View.VISIBLE, mask.getVisibility());
		activity.ShowImg(false);
		assertEquals(View.INVISIBLE, mask.getVisibility());
	}

	// Message dispatch: calls from Unity's thread run on the main looper, and each code its own way
	@Test public void handlerRunsCodesOnTheMainLooper() throws Exception
	{
		Thread unity = new Thread(activity::CallJavaHideSplash);
		unity.start();
		unity.join();
		assertNotNull(activity.findViewById(R.id.splash_container));
		idle();
		assertNull(activity.findViewById(R.id.splash_container));

		assertTrue(SplashActivity.getInstance().IsLoadSplash);
		activity.myHandler.sendEmptyMessage(MainActivity.SdkFunsType.CloseSplashAds.ordinal());
		activity.myHandler.sendEmptyMessage(MainActivity.SdkFunsType.ClosePopupAd.ordinal());
		activity.myHandler.sendEmptyMessage(MainActivity.SdkFunsType.SetBannerRefTimer.ordinal());
		assertEquals(Arrays.asList(), sent());
		assertFalse(SplashActivity.getInstance().IsLoadSplash);
	}
}
