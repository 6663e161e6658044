package com.solbevia.librarywifi;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.zennora.analytics.WkAnalyticsAgent;

import java.util.HashMap;

/**
 * Unity calls the public CallJava methods. Most of them only post a message to MyHandler, so the
 * ad SDK work runs on the thread that created the handler.
 */
public class MainActivity extends UnityPlayerActivity implements OnLoginProcessListener, IMimoSdkListener
{
	private SplashActivity _splash;
	private MyBanner _adBannerMgr;
	private MyInterstital _adInterstitalMgr;
	private MyRewardVideo _adRewardVideoMgr;
	private ImageView imgMask;
	private Context _context;

	public MyHandler myHandler;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_context = this;
		// Must exist before any CallJava call, since those methods dereference it. The no-arg
		// Handler binds to the looper of the current thread, here the activity's main thread.
		myHandler = new MyHandler();

		// 初始化小米广告 SDK
		InitializeXiaomiADSDK();

		_splash = SplashActivity.getInstance();
		_adBannerMgr = MyBanner.getInstance();
		// MyBanner.onCreate attaches its container window at once, before any banner is loaded.
		_adBannerMgr.onCreate(this);
		_adInterstitalMgr = MyInterstital.getInstance();
		_adInterstitalMgr.onCreate(this);
		_adRewardVideoMgr = MyRewardVideo.getInstance();
		_adRewardVideoMgr.onCreate(this);
		if (_splash != null) { _splash.onCreate(this); }
		UnitySplashSDK.getInstance().onCreate(this, savedInstanceState);
		CreateMask();
	}
	/**
	 * Adds a full-screen overlay window that starts hidden. ShowImg does nothing until this has
	 * run.
	 */
	private void CreateMask()
	{
		imgMask = new ImageView(this);
		imgMask.setImageResource(R.drawable.maskbg);
		imgMask.setScaleType(ImageView.ScaleType.FIT_XY);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// 屏幕高宽
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		final int sWidth = outMetrics.widthPixels;
		final int sHeight = outMetrics.heightPixels;

		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(sWidth, sHeight);
		imgMask.setLayoutParams(rl);
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		// 全屏遮罩，不抢焦点，外部触摸交给下层窗口
		wmParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// The overlay spans the whole display in both directions.
		wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmParams.alpha = 1.0f; // 设置背景全局透明度
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.gravity = Gravity.CENTER;
		wm.addView(imgMask, wmParams);
		ShowImg(false);
	}
	/**
	 * INVISIBLE stops drawing but keeps the window attached, so showing it again needs no re-add.
	 */
	public void ShowImg(boolean isShow)
	{
		if (imgMask != null)
		{
			if (isShow)
			{
				imgMask.setVisibility(View.VISIBLE);
			}
			else
			{
				imgMask.setVisibility(View.INVISIBLE);
			}
		}
	}
	public void ShowSplashAds()
	{
		_splash.LoadAndShowXiaomiAD();
	}
	public void CloseSplashAds()
	{
		if (_splash != null)
		{
			_splash.UnShow(false);
		}
	}
	public void InitOppo()
	{
	}

	public void ExitOppo()
	{
	}

	private void HideSplashImg()
	{
		UnitySplashSDK.getInstance().onHideSplash();
	}

	private void InitWifiAd()
	{

	}

	public UnityPlayer getUnityPlayer()
	{
		return mUnityPlayer;
	}

	/**
	 * Message.what values are ordinal() of these constants. Senders and MyHandler compare them
	 * within the same build, so adding or reordering values keeps them matched.
	 */
	public enum SdkFunsType
	{
		RecordEventCnt, RecordEventData, HideSplash, ShowBanner, HideBanner, PopUpAd, LoadRewardVideo, PlayRewardVideo, ShowSplashAds, CloseSplashAds, ClosePopupAd,
		SetBannerRefTimer,
	}
	public void CallJavaHideSplash()
	{
		// Posting instead of calling directly moves the work onto the handler's thread, whatever
		// thread calls this.
		myHandler.sendEmptyMessage(SdkFunsType.HideSplash.ordinal());
	}
	public void NoSplashAds()
	{
		Log.i("unity", "NoSplashAds");
		CallJavaHideSplash();
	}
	public void CallJavaRecordEventCnt(String eventName)
	{
		Message msg = new Message();
		msg.what = SdkFunsType.RecordEventCnt.ordinal();
		msg.obj = eventName;
		myHandler.sendMessage(msg);
	}
	public void CallJavaRecordEventData(String eventName, HashMap<String, String> mapData)
	{
 		MsgRecordEventData md = new MsgRecordEventData(eventName, mapData);
 		Message msg = new Message();
 		msg.what = SdkFunsType.RecordEventData.ordinal();
 		msg.obj = md;
 		myHandler.sendMessage(msg);
	}
	public void CallJavaSetBannerPara(String p_bannerID)
	{
		if (_adBannerMgr != null)
		{
			_adBannerMgr.SetADBannerID(p_bannerID);
		}
		
	}
	/**
	 * SetRefreshSec runs on the caller's thread before the message is posted.
	 */
	public void CallJavaSetBannerTimer(int sec)
	{
		_adBannerMgr.SetRefreshSec(sec);
		myHandler.sendEmptyMessage(SdkFunsType.SetBannerRefTimer.ordinal());
	}
	public void CallJavaShowBanner()
	{
		myHandler.sendEmptyMessage(SdkFunsType.ShowBanner.ordinal());
	}
	public void CallJavaHideBanner()
	{
		myHandler.sendEmptyMessage(SdkFunsType.HideBanner.ordinal());
	}
	public void CallJavaPopupAd()
	{
		myHandler.sendEmptyMessage(SdkFunsType.PopUpAd.ordinal());
	}
	public void CallJavaShowSplashAds()
	{
		myHandler.sendEmptyMessage(SdkFunsType.ShowSplashAds.ordinal());
	}
	public void CallJavaCloseSplashAds()
	{
		// Runs directly on the calling thread rather than through the handler.
		CloseSplashAds();
	}
	public void CallJavaLoadRewardVideoAD()
	{
		myHandler.sendEmptyMessage(SdkFunsType.LoadRewardVideo.ordinal());
	}
	public void CallJavaPlayRewardVideoAD()
	{
		myHandler.sendEmptyMessage(SdkFunsType.PlayRewardVideo.ordinal());
		
	}
	private void RecordEvnetCnt(String eventName)
	{
		WkAnalyticsAgent.onEvent(eventName);
	}
	private void RecordEventData(String eventName, HashMap<String, String> mapData)
	{
		WkAnalyticsAgent.onEvent(eventName, mapData);
	}
	@Override protected void onPause()
	{
		super.onPause();
		if (_splash != null)
		{
			_splash.onPause();
		}
	}
	@Override protected void onResume()
	{
		super.onResume();
		if (_splash != null)
		{
			_splash.onResume();
		}
	}
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While the splash is loading, Back and Home are consumed so the splash cannot be left.
		if (_splash != null && _splash.IsLoadSplash)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
			{
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override protected void onDestroy()
	{
		super.onDestroy();
		if (_splash != null)
		{
			_splash.onDestroy();
		}
		// The banner worker is recycled after the activity itself is torn down.
		_adBannerMgr.DestroyXiaomiAD();
	}
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Keeps the caller's map reference rather than a copy, so later changes by the caller are seen
	 * when the message is handled.
	 */
	public class MsgRecordEventData
	{
		public String eventName;
		public HashMap<String, String> mapData;
		public MsgRecordEventData(String en, HashMap<String, String> md)
		{
			eventName = en;
			mapData = md;
		}
	}
	public class MyHandler extends Handler
	{
		public MyHandler() {}
		public MyHandler(Looper L)
		{
			super(L);
		}
		/**
		 * Codes with no matching branch are ignored. Each manager is null-checked before use.
		 */
		@Override public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == SdkFunsType.RecordEventCnt.ordinal())
			{
				String eventName = (String) msg.obj;
				RecordEvnetCnt(eventName);
			}
			else if (msg.what == SdkFunsType.RecordEventData.ordinal())
			{
				// The cast relies on RecordEventData messages always carrying a
				// MsgRecordEventData.
				MsgRecordEventData msgdata = (MsgRecordEventData) msg.obj;
				RecordEventData(msgdata.eventName, msgdata.mapData);
			}
			else if (msg.what == SdkFunsType.HideSplash.ordinal())
			{
				HideSplashImg();
			}
			else if (msg.what == SdkFunsType.ShowSplashAds.ordinal())
			{
				ShowSplashAds();
			}
			else if (msg.what == SdkFunsType.CloseSplashAds.ordinal())
			{
				CloseSplashAds();
			}
			else if (msg.what == SdkFunsType.ShowBanner.ordinal())
			{
				if (_adBannerMgr != null)
				{
					_adBannerMgr.LoadAndShowBanner();
				}
			}
			else if (msg.what == SdkFunsType.HideBanner.ordinal())
			{
				if (_adBannerMgr != null)
				{
					_adBannerMgr.HideBanner();
				}

			}
			else if (msg.what == SdkFunsType.PopUpAd.ordinal())
			{
				if (_adInterstitalMgr != null)
				{
					_adInterstitalMgr.ShowInterstitial();
				}
			}
			else if (msg.what == SdkFunsType.ClosePopupAd.ordinal())
			{
				if (_adInterstitalMgr != null)
				{
					_adInterstitalMgr.HideInterstitial();
				}
			}
			else if (msg.what == SdkFunsType.LoadRewardVideo.ordinal())
			{
				if (_adRewardVideoMgr != null) { _adRewardVideoMgr.Load(); }
			}
			else if (msg.what == SdkFunsType.PlayRewardVideo.ordinal())
			{
				if (_adRewardVideoMgr != null) { _adRewardVideoMgr.Play(); }
			}

		}
	}

	public void CallJavaLoginXiaomi()
	{
		LoginXiaomi();
	}
	// 执行小米账号 SDK 登录
	public void LoginXiaomi()
	{
		Log.i("小米账号 SDK", "开始执行小米账号 SDK 登录");
		// Unity receives the tag string through OnResponseClient on the GameObject
		// "SDKConntroller".
		UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "ReceiveXiaomiAccountCallback");
	}

	// 小米账号 SDK 登录回调
	@Override public void finishLoginProcess(int code, MiAccountInfo accountInfo)
	{
		Log.i("小米账号 SDK", "收到小米账号 SDK 登录回调 " + code);

		switch (code)
		{
		// 登录成功
			case 0:
				Log.i("小米账号 SDK", "登录成功");
				break;

		// 登录失败
			case -102:
				Log.i("小米账号 SDK", "登录失败");
				break;

		// 取消登录
			case -12:
				Log.i("小米账号 SDK", "取消登录");
				break;

		// 正在登录
			case -18006:
				Log.i("小米账号 SDK", "正在登录");
				break;

			default:
				Log.i("小米账号 SDK", "未知状态: " + code);
				break;
		}

		// Every result code sends the same message to Unity; the code itself is only logged.
		UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "ReceiveXiaomiAccountCallback");
	}

	// 初始化小米广告 SDK
	private void InitializeXiaomiADSDK()
	{
		MimoSdk.init(this, ConstantsAds.XIAOMI_AD_APP_ID, "fake_app_token", "fake_app_token", this);

		Log.i("小米广告 SDK", "初始化小米广告 SDK");
	}

	// 小米广告 SDK 初始化成功回调
	@Override public void onSdkInitSuccess()
	{
		Log.i("小米广告 SDK", "小米广告 SDK 初始化成功！");
		CheckXiaomiADSDK();
	}

	// 小米广告 SDK 初始化失败回调，失败后重新初始化
	@Override public void onSdkInitFailed()
	{
		Log.e("小米广告 SDK", "小米广告 SDK 初始化失败！重新开始初始化小米广告 SDK");

		// Retries at once with no count or delay, so each failure starts another init.
		InitializeXiaomiADSDK();
	}
	public void CallJavaCheckXiaomiADSDK()
	{
		CheckXiaomiADSDK();
	}

	// 检查小米广告 SDK 是否已完成初始化
	private void CheckXiaomiADSDK()
	{
		// Unity is told only when the SDK is ready. Otherwise nothing is sent, and the caller has
		// to wait for onSdkInitSuccess or check again.
		if (MimoSdk.isSdkReady())
		{
			Log.i("小米广告 SDK", "小米广告 SDK 初始化已完成！");
			UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "SuccessInitXiaomiADSDK");
		}
	}
}
