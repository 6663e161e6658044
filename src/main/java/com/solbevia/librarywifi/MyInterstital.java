/*
 * Wraps one interstitial ad worker from the ad SDK in a process-wide singleton and reports its
 * lifecycle to Unity. onCreate must supply the activity first, because LoadXiaomiAD builds the
 * worker on that activity's window. ShowInterstitial shows an ad that is ready and otherwise
 * starts a load, so a caller usually calls it once to load and again after the load message to
 * show. Each SDK callback sends a fixed string to Unity, and dismissal recycles the worker so the
 * next load starts fresh.
 */
package com.solbevia.librarywifi;

import android.util.Log;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.ad.common.pojo.AdType;

public class MyInterstital implements MimoAdListener {

    /**
     * Created lazily by getInstance.
     */
    private static MyInterstital mInstance;
    private MainActivity _mainActivity;
    private boolean isReadyShowPopup = false;

    private String _appIdGDT;
    private String _posIdGDT;
    private String wifi_interstotal_id;

    /**
     * Null before the first load and again after DestroyXiaomiAD; both ShowInterstitial and
     * LoadXiaomiAD read null as "build a new worker".
     */
    IAdWorker xiaomiADInterstitial;

    //单例
    public static MyInterstital getInstance() {
        // Double-checked: the outer test skips the lock once the instance exists, and the inner
        // test stops two threads that both saw null from each creating one.
        if (mInstance == null) {
            synchronized (MyInterstital.class) {
                if (mInstance == null) {
                    mInstance = new MyInterstital();
                }
            }
        }
        return mInstance;
    }

    //初始化插屏广告
    public void onCreate(MainActivity activity) {
        // If LoadXiaomiAD runs before this, the resulting NullPointerException is caught and only
        // printed there.
        _mainActivity = activity;
    }

    private void GetAd() {
    }

    public void destroyInterstitialAD() {
    }

    //小米插屏广告已就绪则展示，否则加载
    public void ShowInterstitial() {
        // SDK exceptions are printed and swallowed, so Unity gets no message for them.
        try {
            if (xiaomiADInterstitial == null) {
                LoadXiaomiAD();

            } else {
                // Trace: with no worker, the first call loads; once onAdLoaded has fired, the next
                // call finds it ready and shows; if it is still not ready, it asks for another
                // load.
                if (xiaomiADInterstitial.isReady()) {
                    ShowXiaomiAD();

                } else {
                    LoadXiaomiAD();

                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void ShowReadedPopUp() {
        if (isReadyShowPopup) {
            isReadyShowPopup = false;
        }
    }

    public void HideInterstitial() {

    }

    public void SetWifiInterstitalId(String posId){
        // Only stored; LoadXiaomiAD passes its own literal id to load.
        wifi_interstotal_id = posId;
    }

    private void WifiAdInterstital() {
    }


    @Override
    public void onAdPresent() {
        Log.e("小米广告 SDK", "小米插屏广告 展示");
        // UnitySendMessage delivers the third argument to OnResponseClient on the GameObject named
        // SDKConntroller; these strings are the whole contract with Unity, so any change must be
        // matched there.
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "SuccessShowXiaomiADInterstitial");
    }

    @Override
    public void onAdClick() {
        Log.e("小米广告 SDK", "小米插屏广告 点击");
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "ClickXiaomiADInterstitial");
    }

    @Override
    public void onAdDismissed() {
        Log.e("小米广告 SDK", "小米插屏广告 消失");
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "SuccessDismissXiaomiADInterstitial");
        // The worker is recycled after Unity is told about the dismissal, and the next load builds
        // a new one.
        DestroyXiaomiAD();
    }

    @Override
    public void onAdFailed(String s) {
        Log.e("小米广告 SDK", "小米插屏广告 失败");
        // The worker is kept, so the next ShowInterstitial asks it to load again.
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "FailLoadXiaomiADInterstitial");
    }

    @Override
    public void onAdLoaded(int size) {
        Log.e("小米广告 SDK", "小米插屏广告 加载");
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "SuccessLoadXiaomiADInterstitial");
    }

    @Override
    public void onStimulateSuccess() {
        Log.e("小米广告 SDK", "小米插屏广告 激励");
    }



    //加载并缓存一个小米插屏广告
    public void LoadXiaomiAD() {
        try {
            if (xiaomiADInterstitial == null) {
                try {

                    // The decor view is the window's root, so no layout container is needed;
                    // passing this registers the callbacks above.
                    xiaomiADInterstitial = AdWorkerFactory.getAdWorker(_mainActivity, (ViewGroup) _mainActivity.getWindow().getDecorView(), this, AdType.AD_INTERSTITIAL);

                    Log.i("小米广告 SDK", "小米广告 SDK 的插屏工厂类初始化完成");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs even when the worker already existed, so every call requests a load; if
            // creation just failed, the null worker throws and the outer catch prints it.
            xiaomiADInterstitial.load("YOUR_INTERSTITIAL_POSITION_ID");

            Log.i("小米广告 SDK", "尝试加载插屏广告");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //展示一个小米插屏广告
    public void ShowXiaomiAD() {
        try {
            // ShowInterstitial calls this only after isReady; a direct call with no worker throws
            // a NullPointerException, which is caught.
            xiaomiADInterstitial.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //销毁弹窗
    public void DestroyXiaomiAD() {
        try {
            if (xiaomiADInterstitial != null) {
                // The null check makes repeated calls harmless, and clearing the field after
                // recycle makes the next load build a new worker.
                xiaomiADInterstitial.recycle();
                xiaomiADInterstitial = null;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
