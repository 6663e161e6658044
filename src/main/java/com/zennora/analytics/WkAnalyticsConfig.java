package com.zennora.analytics;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

/**
 * What the app hands to WkAnalyticsAgent.startWithConfigure: its application, the collection
 * server's app id, the AES key and IV, the MD5 signing key and the channel id.
 */
public class WkAnalyticsConfig {
    public final Application application;
    public final String mAppId;
    public final String mAESKey;
    public final String mAESIV;
    public final String mMD5Key;
    public final String mChannelId;

    public WkAnalyticsConfig(Application application, String appId, String aesKey, String aesIV,
                             String md5Key, String channelId) {
        this.application = application;
        this.mAppId = appId;
        this.mAESKey = aesKey;
        this.mAESIV = aesIV;
        this.mMD5Key = md5Key;
        this.mChannelId = channelId;
    }

    /**
     * The channel id may be empty (the manifest's DC_CHANNEL is used then); everything else must
     * be given.
     */
    public boolean isValid() {
        if (application == null || TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mAESKey)
                || TextUtils.isEmpty(mAESIV) || TextUtils.isEmpty(mMD5Key)) {
            Log.e("WkAnalyticsAgent", "Initialize error: application, appId, aesKey, aesIV and md5Key are required");
            return false;
        }
        return true;
    }
}
