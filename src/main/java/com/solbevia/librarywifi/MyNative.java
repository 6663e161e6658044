/*
 * Lazily created singleton that stores the activity from onCreate and the chosen ad type, and
 * keeps the app and position IDs only for the GuangDianTong type.
 */
package com.solbevia.librarywifi;

public class MyNative {
    private static MyNative mInstance;
    private MainActivity _mainActivity;
    private String _appIdGDT;
    private String _posIdGDT;
    private Constants.AdType adType;

    public static MyNative getInstance() {
        if (mInstance == null) {
            synchronized (MyNative.class) {
                if (mInstance == null) {
                    mInstance = new MyNative();
                }
            }
        }
        return mInstance;
    }

    public void onCreate(MainActivity mainactivity) {
        _mainActivity = mainactivity;
    }

    public void SetAdType(Constants.AdType type,String AppId,String AdsPosId){
        adType = type;
        // Other types change adType but leave earlier GuangDianTong IDs in place. After switching
        // back, the old IDs remain unless new ones are passed.
        if(adType == Constants.AdType.GuangDianTong)
        {
            _appIdGDT = AppId;
            _posIdGDT = AdsPosId;
        }
    }
    public void refreshAd() {

    }

    private void hideSoftInput() {
    }
    public void ShowNativeAd() {

    }
    public void CloseNative(){
    }

    public void OnDestroy(){
    }
}
