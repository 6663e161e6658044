package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.xiaomi.ad.common.pojo.AdType;

/**
 * Stand-in for the Xiaomi ad SDK's worker factory. Its workers call the listener back as the SDK
 * does, each callback posted on the main looper: load → onAdLoaded(1), after which isReady is
 * true; show → onAdPresent, with a placeholder ad view added to the container; loadAndShow → both;
 * an empty or null position id → onAdFailed, as does show with nothing loaded; recycle drops the
 * ad and its view, and a recycled worker answers no later call. The reward video worker: load →
 * onAdLoaded(1); show → onVideoStart, onVideoComplete, then onAdDismissed.
 */
public class AdWorkerFactory
{
	/**
	 * Context and type are ignored: every kind gets the same placeholder worker, where the Xiaomi
	 * SDK builds one for the given AdType.
	 */
	public static IAdWorker getAdWorker(Context context, ViewGroup container, MimoAdListener listener, AdType type)
	{
		return new AdWorker(container, listener);
	}

	public static IRewardVideoAdWorker getRewardVideoAdWorker(Context context, String posId, AdType type)
	{
		return new RewardVideoAdWorker(posId);
	}

	private static class AdWorker implements IAdWorker
	{
		MimoAdListener listener;
		private final ViewGroup container;
		private View adView;
		private boolean ready;
		private boolean recycled;

		AdWorker(ViewGroup container, MimoAdListener listener)
		{
			this.container = container;
			this.listener = listener;
		}

		@Override public void load(String posId)
		{
			load(posId, false);
		}

		@Override public void loadAndShow(String posId)
		{
			load(posId, true);
		}

		/**
		 * Any non-empty position id loads at once here, while the Xiaomi SDK fetches an ad over
		 * the network and can fail.
		 */
		private void load(String posId, boolean show)
		{
			if (recycled) { return; }
			post(() -> {
				if (posId == null || posId.isEmpty())
				{
					listener.onAdFailed("empty position id");
					return;
				}
				ready = true;
				listener.onAdLoaded(1);
				if (show) { show(); }
			});
		}

		@Override public void show()
		{
			if (recycled) { return; }
			post(() -> {
				if (!ready)
				{
					listener.onAdFailed("no ad loaded");
					return;
				}
				ready = false;
				present();
			});
		}

		void present()
		{
			if (container != null && adView == null)
			{
				adView = new View(container.getContext());
				adView.setBackgroundColor(0xFFFFA000);
				container.addView(adView);
			}
			listener.onAdPresent();
		}

		@Override public boolean isReady()
		{
			return ready;
		}

		@Override public void recycle()
		{
			ready = false;
			recycled = true;
			if (adView != null)
			{
				container.removeView(adView);
				adView = null;
			}
		}

		private static void post(Runnable r)
		{
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	private static class RewardVideoAdWorker extends AdWorker implements IRewardVideoAdWorker
	{
		private final String posId;

		RewardVideoAdWorker(String posId)
		{
			super(null, null);
			this.posId = posId;
		}

		@Override public void load()
		{
			load(posId);
		}

		@Override public void setListener(MimoRewardVideoListener listener)
		{
			this.listener = listener;
		}

		@Override void present()
		{
			((MimoRewardVideoListener) listener).onVideoStart();
			((MimoRewardVideoListener) listener).onVideoComplete();
			listener.onAdDismissed();
		}
	}
}
