package com.miui.zeus.mimo.sdk.ad;

/**
 * Stand-in for the Xiaomi ad SDK's worker for one banner, interstitial or splash ad.
 */
public interface IAdWorker
{
	void load(String posId);

	void loadAndShow(String posId);

	void show();

	boolean isReady();

	void recycle();
}
