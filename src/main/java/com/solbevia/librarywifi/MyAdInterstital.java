/*
 * Drives one interstitial ad from the Xiaomi MiMo SDK for a Unity game, and reports the present,
 * dismiss, failure and load events to the Unity object "SDKConntroller" through UnitySendMessage.
 * showAsPopup is the entry point: it loads when there is no worker or the worker is not ready, and
 * it shows the ad otherwise. The SDK then calls back the listener methods of this same object. The
 * worker field is the shared state: LoadXiaomiAD creates it on demand and DestroyXiaomiAD recycles
 * it after a dismissal. onCreate must run before any load.
 */
package com.solbevia.librarywifi;

import android.util.Log;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.ad.common.pojo.AdType;

public class MyAdInterstital implements MimoAdListener {
    private static MyAdInterstital mInstance;
    /**
     * Null until onCreate runs. It is the SDK context, the owner of the decor view used as the ad
     * container, and the target of ShowImg in closeAsPopup.
     */
    private MainActivity _mainActivity;
    private String _appIdGDT;
    private String _posIdGDT;


    private String wifi_interstotal_id;
    //小米广告===================================================
    IAdWorker xiaomiADInterstitial;
    //小米广告===================================================

    public static MyAdInterstital getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from creating two instances.
        if (mInstance == null) {
            synchronized (MyAdInterstital.class) {
                if (mInstance == null) {
                    mInstance = new MyAdInterstital();
                }
            }
        }
        return mInstance;
    }

    public void onCreate(MainActivity mainactivity) {
        _mainActivity = mainactivity;
    }

    public void SetAdType(Constants.AdType type,String AppId,String AdsPosId){
    }
    private void GetAd(){
    }
    public void destroyInterstitialAD(){
    }

    private boolean isReadyShowPopup = false;
    public void showAsPopup(){
            try{
                if(xiaomiADInterstitial == null){
                    LoadXiaomiAD();
                }else{
                    // A worker that is not ready is loaded again rather than rebuilt, because
                    // LoadXiaomiAD only creates a worker when the field is null.
                    if(xiaomiADInterstitial.isReady()){
                        ShowXiaomiAD();//显示主动式广告
                    }else{
                        LoadXiaomiAD();//重新加载
                    }
                }

            } catch(Exception e){
                e.printStackTrace();
            }
    }
    public void ShowReadedPopUp(){
        if(isReadyShowPopup){
            isReadyShowPopup = false;
        }
    }


    public void closeAsPopup(){
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClientOPPO", "ClosePopUpAds");
        _mainActivity.ShowImg(false);
        // Closing the popup at once starts the next cycle: with no worker after a dismissal,
        // showAsPopup loads a fresh ad.
        showAsPopup();
    }

    public void SetWifiInterstitalId(String id){
        wifi_interstotal_id= id;
    }
    private void WifiAdInterstital() {
    }

    //小米广告===================================================

    @Override
    public void onAdPresent() {
        Log.e("小米广告 SDK","小米插屏广告 展示");
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "SuccessShowXiaomiADInterstitial");
    }

    @Override
    public void onAdClick() {
        Log.e("小米广告 SDK","小米插屏广告 点击");
    }

    @Override
    public void onAdDismissed() {
        Log.e("小米广告 SDK","小米插屏广告 消失");
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "SuccessDismissXiaomiADInterstitial");
        // Recycling clears the field, so the next load builds a new worker.
        DestroyXiaomiAD();
    }

    @Override
    public void onAdFailed(String s) {
        // The worker is kept after a failure, so the next showAsPopup calls load again on the same
        // worker.
        Log.e("小米广告 SDK","小米插屏广告 失败");
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "FailLoadXiaomiADInterstitial");

    }

    @Override
    public void onAdLoaded(int size) {
        Log.e("小米广告 SDK","小米插屏广告 加载");
        UnityPlayer.UnitySendMessage("SDKConntroller", "OnResponseClient", "SuccessLoadXiaomiADInterstitial");
    }

    @Override
    public void onStimulateSuccess() {
        Log.e("小米广告 SDK","小米插屏广告 激励");
    }

    public void LoadXiaomiAD()  {
        try {
            // If creation throws, the field stays null. The load call below then throws, and the
            // outer catch only prints the error.
            if (xiaomiADInterstitial == null) {
                try {
                    xiaomiADInterstitial = AdWorkerFactory.getAdWorker(_mainActivity, (ViewGroup)_mainActivity.getWindow().getDecorView(), this, AdType.AD_INTERSTITIAL);
                    Log.i("小米广告 SDK", "小米广告 SDK 的插屏工厂类初始化完成");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each call is a new request. Its result arrives through onAdLoaded or onAdFailed on
            // this listener.
            xiaomiADInterstitial.load("YOUR_XIAOMI_INTERSTITIAL_AD_ID");
            Log.i("小米广告 SDK", "尝试加载插屏广告");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public void ShowXiaomiAD(){
        try{
            // With a null worker, the exception is caught and printed. showAsPopup only reaches
            // this call after isReady returns true.
            xiaomiADInterstitial.show();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    public void DestroyXiaomiAD(){
        try {
            if (xiaomiADInterstitial != null) {
                xiaomiADInterstitial.recycle();
                xiaomiADInterstitial = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //小米广告===================================================
}
