package com.miui.zeus.mimo.sdk.listener;

/**
 * Stand-in for the Xiaomi ad SDK's reward video listener: the ad callbacks plus the video ones.
 */
public interface MimoRewardVideoListener extends MimoAdListener
{
	void onVideoStart();

	void onVideoPause();

	void onVideoComplete();
}
