package com.solbevia.librarywifi;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.ad.common.pojo.AdType;

/**
 * A single instance per process. onCreate must run before loading, since the worker needs the
 * activity and the container.
 */
public class MyBanner implements MimoAdListener
{
	private static MyBanner mInstance = null;
	private MainActivity _mainActivity;
	private LinearLayout bannerContainer;
	IAdWorker xiaomiADBanner;

	private String xiaomiADBannerID_ = "";
    private String wifi_banner_Id;
    private boolean hasAddBannerWifi = false;

	public static MyBanner getInstance()
	{
		if (mInstance == null)
		{
			synchronized (MyBanner.class)
			{
				if (mInstance == null) { mInstance = new MyBanner(); }
			}
		}
		return mInstance;
	}
	/**
	 * Each call adds a new container window, and an earlier container stays attached.
	 */
	public void onCreate(MainActivity activity)
	{
		_mainActivity = activity;
		
		bannerContainer = new LinearLayout(_mainActivity);
		WindowManager mWindowManager = (WindowManager) _mainActivity.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams mWmParams = new WindowManager.LayoutParams();
		// Touches outside the banner pass to the game window, and the banner never takes key
		// focus.
		mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mWmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);// 获取屏幕分辨率
		// Screen width minus 150 px; on a 1080 px wide screen this gives 930 px, centred at the
		// bottom.
		mWmParams.width = dm.widthPixels - 150;
		mWmParams.alpha = 1.0f;
		mWmParams.format = PixelFormat.RGBA_8888;
		mWmParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		mWindowManager.addView(bannerContainer, mWmParams);
	}
	public void SetADBannerID(String p_bannerID)
	{
		xiaomiADBannerID_ = p_bannerID;
		Log.i("小米广告 SDK", "取到 banner ID 后进行设置: " + xiaomiADBannerID_);
	}
	public void LoadAndShowBanner()
	{
		Log.i("小米广告 SDK", "加载并显示 banner 广告");

        LoadAndShowXiaomiAD ();
	}
	private void GetBanner()
	{
    }
	public void HideBanner()
	{
		Log.i("小米广告 SDK", "隐藏 banner 广告");

        // Hiding recycles the worker instead of only changing its visibility.
        DestroyXiaomiAD ();
	}

    public void SetRefreshSec(int sec)
    {
    }

    public void SetRefreshTimeGDT()
    {
    }
    public void SetWifiBannerId(String id)
    {
        wifi_banner_Id = id;
    }

    private void WifiAdBanner()
    {
    }

	@Override public void onAdPresent()
	{
		Log.e("小米广告 SDK", "小米 banner 广告 展示");
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "SuccessShowXiaomiADBanner");
	}

	@Override public void onAdClick()
	{
		Log.e("小米广告 SDK", "小米 banner 广告 点击");
		UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "ClickXiaomiADBanner");
	}

	@Override public void onAdDismissed()
	{
		Log.e("小米广告 SDK", "小米 banner 广告 消失");
	}

	@Override public void onAdFailed(String s)
	{
		Log.e("小米广告 SDK", "小米 banner 广告 失败: " + s + " | " + this.xiaomiADBannerID_);
		// Every failure reports the same tag to Unity, whatever the reason string is.
		UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "FailLoadXiaomiADBannerMax");
	}

	@Override public void onAdLoaded(int size)
	{
		Log.e("小米广告 SDK", "小米 banner 广告 加载");
		UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "SuccessLoadXiaomiADBanner");


	}

	@Override public void onStimulateSuccess()
	{
		Log.e("小米广告 SDK", "小米 banner 广告 激励");
	}

	public void LoadAndShowXiaomiAD()
	{ 
		try
		{
			// The worker is created once and reused for later loads until it is recycled.
			if (xiaomiADBanner == null)
			{
				try
				{
					xiaomiADBanner = AdWorkerFactory.getAdWorker(_mainActivity, bannerContainer, this, AdType.AD_BANNER);

					Log.i("小米广告 SDK", "小米广告 SDK 的 banner 工厂类初始化完成");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

            // Only the empty string falls back to the default ID; a null ID does not match and is
            // passed on as is.
            if ("".equals(xiaomiADBannerID_))
            {
                Log.e("小米广告 SDK", "未从服务器获取到 banner ID，回滚为默认 banner ID");
                xiaomiADBannerID_ = ConstantsAds.XIAOMI_AD_BANNER_POS_ID;
            }

            // If creation failed above, the worker is still null. The resulting exception is
            // caught below and nothing is shown.
            xiaomiADBanner.loadAndShow(xiaomiADBannerID_);

            Log.i("小米广告 SDK", "尝试加载并展示 banner 广告");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no worker was ever created.
	 */
	public void DestroyXiaomiAD()
	{
		try
		{
			if (xiaomiADBanner != null)
			{
				xiaomiADBanner.recycle();
				xiaomiADBanner = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
