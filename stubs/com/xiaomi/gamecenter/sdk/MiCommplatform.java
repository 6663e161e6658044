package com.xiaomi.gamecenter.sdk;

import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

/**
 * Stand-in for the Xiaomi account SDK's entry point. Init keeps the app settings in
 * {@link #appInfo} (null until then) and logs it.
 */
public class MiCommplatform
{
	public static MiAppInfo appInfo;

	public static void Init(Context context, MiAppInfo info)
	{
		appInfo = info;
		Log.i("MiCommplatform", "Init");
	}
}
