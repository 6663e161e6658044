package com.solbevia.librarywifi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * The splash shown over the Unity view from start until onHideSplash. Its layout holds
 * R.id.splash_container, where SplashActivity puts the splash ad.
 */
public class UnitySplashSDK
{
	private static final UnitySplashSDK mInstance = new UnitySplashSDK();
	private View splashView;

	public static UnitySplashSDK getInstance()
	{
		return mInstance;
	}

	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		splashView = activity.getLayoutInflater().inflate(R.layout.activity_splash, null);
		activity.addContentView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Removes the splash view; does nothing when it is already gone.
	 */
	public void onHideSplash()
	{
		if (splashView != null && splashView.getParent() != null)
		{
			((ViewGroup) splashView.getParent()).removeView(splashView);
		}
	}
}
