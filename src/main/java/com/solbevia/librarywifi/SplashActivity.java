/*
 * Drives the splash-screen ad as a singleton and tracks when the splash may end. onCreate records
 * the activity and start time and marks the splash as loading; LoadAndShowXiaomiAD creates a
 * worker inside the splash container and asks the SDK to load and show in one call. canJump is a
 * two-step handshake among onPause, onResume and next, so UnShow runs only on the second step. The
 * failure callback recycles the worker and tells Unity; the other callbacks only log.
 */
package com.solbevia.librarywifi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.ad.common.pojo.AdType;

public class SplashActivity implements MimoAdListener {

    private static SplashActivity mInstance;
    private MainActivity _mainActivity;
    private UnityPlayer mUnityPlayer = null;

    /**
     * True from onCreate until UnShow clears it.
     */
    public boolean IsLoadSplash;
    public boolean canJump = false;
    private int minSplashTimeWhenNoAD = 2000;
    private static final int FETCH_TIME_OUT = 3000;
    /**
     * Wall-clock milliseconds recorded in onCreate.
     */
    private long fetchSplashADTime = 0;
    /**
     * Bound to the main looper, so anything posted runs on the UI thread; onDestroy clears it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    IAdWorker xiaomiADSplash;


    //单例
    public static SplashActivity getInstance() {
        // Double-checked so threads that both saw null create only one instance.
        if (mInstance == null) {
            synchronized (SplashActivity.class) {
                if (mInstance == null) {
                    mInstance = new SplashActivity();
                }
            }
        }
        return mInstance;
    }

    //初始化开屏
    public void onCreate(MainActivity activity) {
        _mainActivity = activity;
        IsLoadSplash = true;
        fetchSplashADTime = System.currentTimeMillis();
    }

    public void FetchAds() {


        try {
            Log.i("Unity", "fetchads 111");
            Log.i("Unity", "fetchads 222");
        } catch (Exception e) {

        }
    }

    private void next() {
        // Trace: the first call, with canJump false, only sets it true; a second call then ends
        // the splash through UnShow.
        if (canJump) {
            UnShow(true);
        } else {
            canJump = true;
        }
    }

    public void onPause() {

        // Cleared so that the next onResume does not end the splash.
        canJump = false;
    }

    public void onResume() {
        // Trace: after onPause, onResume skips next and just sets canJump true; a resume with
        // canJump already true calls next, which ends the splash.
        if (canJump) {
            next();
        }
        canJump = true;

    }

    public void onDestroy() {

        if (handler != null) {
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void UnShow(boolean isLate) {
        try {
            // isLate is not read; clearing this flag is the only effect.
            IsLoadSplash = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdPresent() {
        Log.e("小米广告 SDK", "小米开屏广告 展示");
    }

    @Override
    public void onAdClick() {
        Log.e("小米广告 SDK", "小米开屏广告 点击");
    }

    @Override
    public void onAdDismissed() {
        Log.e("小米广告 SDK", "小米开屏广告 消失");
    }

    @Override
    public void onAdFailed(String s) {
        Log.e("小米广告 SDK", "小米开屏广告 失败");
        // Recycling before notifying Unity makes a later LoadAndShowXiaomiAD build a new worker.
        DestroyXiaomiAD();
        //开屏失败
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "FailLoadXiaomiADSplash");
    }

    @Override
    public void onAdLoaded(int size) {
        Log.e("小米广告 SDK", "小米开屏广告 加载");
    }

    @Override
    public void onStimulateSuccess() {
        Log.e("小米广告 SDK", "小米开屏广告 激励");
    }

    //创建开屏广告对象
    public void LoadAndShowXiaomiAD() {
        try {
            if (xiaomiADSplash == null) {
                try {
                    Log.i("小米广告 SDK", "小米广告 SDK 的开屏工厂类初始化完成 1");
                    // Needs R.id.splash_container in the activity's current layout.
                    xiaomiADSplash = AdWorkerFactory.getAdWorker(_mainActivity, _mainActivity.findViewById(R.id.splash_container), this, AdType.AD_SPLASH);
                    Log.i("小米广告 SDK", "小米广告 SDK 的开屏工厂类初始化完成 2");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // If creation failed above, the worker is still null and the catch below logs it.
            xiaomiADSplash.loadAndShow(ConstantsAds.XIAOMI_AD_SPLASH_POS_ID);
            Log.i("小米广告 SDK", "尝试加载并展示开屏广告");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void DestroyXiaomiAD() {

        try {

            // With no worker, recycle throws a NullPointerException, which is caught and logged as
            // a destroy error, leaving the field null.
            xiaomiADSplash.recycle();
            xiaomiADSplash = null;
        } catch (Exception e) {
            Log.e("小米广告 SDK", "销毁小米开屏广告发生异常");
            e.printStackTrace();
        }
    }
}
