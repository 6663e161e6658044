package com.miui.zeus.mimo.sdk.ad;

import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;

/**
 * Stand-in for the Xiaomi ad SDK's reward video worker.
 */
public interface IRewardVideoAdWorker
{
	void setListener(MimoRewardVideoListener listener);

	void load();

	boolean isReady();

	void show();
}
