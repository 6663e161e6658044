/*
 * Keeps one rewarded-video ad worker for the app and turns its callbacks into messages for Unity.
 * Load creates the worker on first use and requests ads only when none is ready; Play shows one
 * only when ready and otherwise does nothing. Two fields link callbacks: loadedRewardVideoAmount
 * holds the count from the last onAdLoaded and drops at each start to signal when loaded ads run
 * out, and videoCompleted carries a full view from onVideoComplete to onAdDismissed.
 */
package com.solbevia.librarywifi;

import android.util.Log;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IRewardVideoAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.ad.common.pojo.AdType;

public class MyRewardVideo implements MimoRewardVideoListener {

    private static MyRewardVideo mInstance;
    private IRewardVideoAdWorker mRewardVideoAdWorker;
    /**
     * Can fall below zero if more starts arrive than ads were reported, which the <= 0 test still
     * treats as used up.
     */
    private int loadedRewardVideoAmount = 0;
    /**
     * Reset at each start so an earlier full view cannot earn a reward for a later, skipped one.
     */
    private boolean videoCompleted = false;
    private MainActivity _mainActivity;

    //单例
    public static MyRewardVideo getInstance() {
        if (mInstance == null) {
            // The lock is the MyInterstital class object, shared with that class's getInstance.
            synchronized (MyInterstital.class) {
                if (mInstance == null) {
                    mInstance = new MyRewardVideo();
                }
            }
        }
        return mInstance;
    }

    public void onCreate(MainActivity activity) {
        _mainActivity = activity;
    }

    //预加载激励视频
    public void Load(){
        if (mRewardVideoAdWorker == null) {
            try {
                // If creation throws, the error is logged and the worker stays null, which makes
                // the load step below skip.
                mRewardVideoAdWorker = AdWorkerFactory.getRewardVideoAdWorker(_mainActivity.getApplicationContext(), "YOUR_REWARD_VIDEO_POSITION_ID", AdType.AD_REWARDED_VIDEO);
                mRewardVideoAdWorker.setListener(this);
            } catch (Exception e) {
                Log.e("小米广告 SDK", "小米广告 SDK 激励视频报错: ", e);
            }
        }

        // Requests ads only when none is ready, so a loaded ad is kept for Play.
        if (mRewardVideoAdWorker != null && !mRewardVideoAdWorker.isReady()) {
            try {
                mRewardVideoAdWorker.load();
            } catch (Exception e) {
                Log.e("小米广告 SDK", "小米广告 SDK 激励视频预加载报错: ", e);
                e.printStackTrace();
            }
        }
    }

    public void Play(){
        // With no ready ad, Play sends Unity nothing, so callers should wait for the Loaded
        // message.
        if (mRewardVideoAdWorker != null && mRewardVideoAdWorker.isReady()) {
            try {
                mRewardVideoAdWorker.show();
            } catch (Exception e) {
                Log.e("小米广告 SDK", "小米广告 SDK 激励视频播放报错: ", e);
                e.printStackTrace();
            }
        }
    }

    //-------激励视频监听回调

    @Override
    public void onVideoStart() {
        Log.i("小米广告 SDK", "小米广告 SDK 激励视频开始播放");
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "XiaomiADRewardVideoStart");
        videoCompleted = false;
        // Trace: after onAdLoaded(1) the count is 1; the first start drops it to 0 and sends
        // UsedUp right after Start. With a count of 2, only the second start sends it.
        loadedRewardVideoAmount--;
        if (loadedRewardVideoAmount <= 0) {
            UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "XiaomiADRewardVideoUsedUp");
        }
    }

    @Override
    public void onVideoPause() {
        Log.i("小米广告 SDK", "小米广告 SDK 激励视频暂停播放");
    }

    @Override
    public void onVideoComplete() {
        Log.i("小米广告 SDK", "小米广告 SDK 激励视频播放完毕");
        videoCompleted = true;
    }

    @Override
    public void onAdPresent() {
        Log.i("小米广告 SDK", "小米广告 SDK 激励视频展示");
    }

    @Override
    public void onAdClick() {
        Log.i("小米广告 SDK", "小米广告 SDK 激励视频被点击");
    }

    @Override
    public void onAdDismissed() {
        Log.i("小米广告 SDK", "小米广告 SDK 激励视频消失");
        // Completion is reported on dismissal, and only when the video played to its end.
        if (videoCompleted) {
            UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "XiaomiADRewardVideoComplete");
        }
    }

    @Override
    public void onAdFailed(String detail) {
        Log.i("小米广告 SDK", "小米广告 SDK 激励视频失败: " + detail);
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "XiaomiADRewardVideoLoadFailed");
    }

    @Override
    public void onAdLoaded(int amount) {
        Log.i("小米广告 SDK", "小米广告 SDK 激励视频已加载: " + amount + " 个");
        // Replaces the count rather than adding to it, so each load resets the used-up tracking.
        loadedRewardVideoAmount = amount;
        //激励视频加载成功
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "XiaomiADRewardVideoLoaded");
    }

    @Override
    public void onStimulateSuccess() {
        Log.i("小米广告 SDK", "小米广告 SDK 激励视频 onStimulateSuccess");
    }
}
