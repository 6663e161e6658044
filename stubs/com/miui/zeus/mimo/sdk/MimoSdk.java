package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;

/**
 * Stand-in for the Xiaomi ad SDK's entry point. init succeeds asynchronously: on the main looper
 * it marks the SDK ready and calls onSdkInitSuccess.
 */
public class MimoSdk
{
	private static boolean ready;

	/**
	 * Ignores its ids and key and always posts success; the Xiaomi SDK can report onSdkInitFailed.
	 */
	public static void init(Context context, String appId, String appToken, String appKey, IMimoSdkListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			ready = true;
			listener.onSdkInitSuccess();
		});
	}

	public static boolean isSdkReady()
	{
		return ready;
	}
}
