package com.solbevia.librarywifi;

import android.app.Application;
import android.util.Log;

import com.zennora.analytics.WkAnalyticsAgent;
import com.zennora.analytics.WkAnalyticsConfig;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

/**
 * Application.onCreate runs before any activity, so analytics and the account SDK are set up
 * before MainActivity starts.
 */
public class MyApp extends Application
{
	private static String xiaomiAccountSDKAppID = "YOUR_XIAOMI_APP_ID"; // 小米开放平台创建的应用 ID
	private static String xiaomiAccountSDKAppKey = "YOUR_XIAOMI_APP_KEY"; // 小米开放平台创建的应用 Key

	public final String AES_KEY = "YOUR_AES_KEY";
	public final String AES_IV = "YOUR_AES_IV";
    public final String MD5_KEY = "YOUR_MD5_KEY";
    public final String APP_ID = "YOUR_WK_APP_ID";
    public final String CHANNEL_ID = "xiaomi1_jump";

	/**
	 * Static and null until InitializeXiaomiAccountSDK runs in Application.onCreate.
	 */
	public static MiAppInfo XiaomiAccountSDKAppInfo; // 小米平台账号信息

	@Override
	public void onCreate()
	{
		super.onCreate();

        // Analytics starts before account SDK init and uses this channel ID.
        WkAnalyticsConfig config = new WkAnalyticsConfig(this, APP_ID, AES_KEY, AES_IV, MD5_KEY, CHANNEL_ID);
        WkAnalyticsAgent.startWithConfigure(config);

        // 初始化小米账号 SDK
        InitializeXiaomiAccountSDK ();
	}

	private void InitializeXiaomiAccountSDK ()
	{
        XiaomiAccountSDKAppInfo = new MiAppInfo();
        XiaomiAccountSDKAppInfo.setAppId(xiaomiAccountSDKAppID);
        XiaomiAccountSDKAppInfo.setAppKey(xiaomiAccountSDKAppKey);
        MiCommplatform.Init(this, XiaomiAccountSDKAppInfo);

        Log.i ("小米账号 SDK", "小米账号 SDK 初始化完成");
    }
}
