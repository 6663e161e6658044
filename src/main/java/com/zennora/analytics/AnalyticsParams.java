/*
 * Keeps one shared object that caches app and device values and builds the common fields for
 * analytics requests. init must run first, because it supplies the Context that every lazy getter
 * reads and the AES and MD5 keys used later. Each getter fetches its value on first use and keeps
 * it for as long as it is non-empty, so repeated calls skip system lookups. getBaseParams or
 * getExtendedParams build a fresh map. encryptParams, encryptParamsWithVerCode or signParams then
 * rewrite that same map in place and add a signature over every field left in it.
 */
package com.zennora.analytics;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONObject;

/** Center of the Analytics parameters.
 *  1.Store the fixed parameters of the app and the device.
 *  2.Generate general parameters of logs from the stored parameters and the input.
 */
public final class AnalyticsParams {

	/**
	 * Created lazily by the synchronized getInstance; every caller shares it and its cached
	 * values.
	 */
	private static AnalyticsParams instance;
	private Context mContext;
	/**
	 * Sent as dcVer inside the uhid JSON; EventRecord2 writes the same literal on its own.
	 */
	private String sdkVersion = "2.1.3";
	private String mAppId;
    private String mChannelId;
    private String aid;
    private String model;
    private String dhid;
    private String cid;
    private String lac;
    private String netOperator;
    private String osVersion;
    private String imei;
    private String mac;
    private String verName;
    private String appVersionCode;
    private String manufacturer;
    
    /**
     * Nothing in this class assigns it, so the encrypt methods always take the encrypting branch.
     */
    private boolean encryptEnabled = true;
    /**
     * The key and IV strings are turned straight into bytes for SecretKeySpec and IvParameterSpec,
     * so AES needs a 16, 24 or 32 byte key and a 16 byte IV.
     */
    private String mAESKey;
    private String mAESIV;
    private String mMD5Key;
	
    
    private AnalyticsParams() {
    }
    
    public static synchronized AnalyticsParams getInstance() {
    	if (instance == null) {
    		instance = new AnalyticsParams();
    	}
    	return instance;
    }
    
    /**
     * Config values set here win over manifest metadata, since getAppId and getChannelId only fall
     * back to DeviceInfo2 while these fields are empty.
     */
    public void init(Context context, WkAnalyticsConfig config) {
    	mContext = context;
    	mAppId = config.mAppId;
    	mChannelId = config.mChannelId;
    	setCipherKeys(config.mAESKey, config.mAESIV, config.mMD5Key);
    }
    
    public String getAid() {
		if (TextUtils.isEmpty(aid)) {
			aid = DeviceInfo2.getAndroidId(mContext);
		}
		return aid;
	}

	public String getAppId() {
		if (TextUtils.isEmpty(mAppId)) {
			mAppId = DeviceInfo2.getAppId(mContext);
		}
		return mAppId;
	}

	public String getChannelId() {
		if (TextUtils.isEmpty(mChannelId)) {
			mChannelId = DeviceInfo2.getChannel(mContext);
		}
		return mChannelId;
	}

	public String getCid() {
		if (TextUtils.isEmpty(cid)) {
			cid = DeviceInfo2.getCid(mContext);
		}
		return cid;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public String getDhid() {
		if (TextUtils.isEmpty(dhid)) {
			dhid = DeviceInfo.getDhid(mContext);
		}
		return dhid;
	}

	/**
	 * Unlike the other getters, this one also re-reads when the cached value is fifteen zeros, and
	 * it hands "" instead of null to the caller.
	 */
	public String getImei() {
		if (!isValidImei(imei)) {
			imei = DeviceIdBase.getImei(mContext);
		}
		return imei != null ? imei : "";
	}

	public String getLac() {
		if (TextUtils.isEmpty(lac)) {
			lac = DeviceInfo2.getLac(mContext);
		}
		return lac;
	}

	public String getMac() {
		if (TextUtils.isEmpty(mac)) {
			mac = DeviceIdBase.getMac(mContext);
		}
		return mac != null ? mac : "";
	}

	public String getNetworkOperator() {
		if (TextUtils.isEmpty(netOperator)) {
			netOperator = DeviceInfo2.getNetworkOperator(mContext);
		}
		return netOperator;
	}

	public String getOsVersion() {
		if (TextUtils.isEmpty(osVersion)) {
			osVersion = String.valueOf(DeviceIdBase.getOsVersion());
		}
		return osVersion;
	}

	public String getVerName() {
		if (TextUtils.isEmpty(verName)) {
			verName = AppInfo.getVersionName(mContext);
		}
		return verName;
	}

	public String getVerCode() {
		if (TextUtils.isEmpty(appVersionCode)) {
			appVersionCode = String.valueOf(AppInfo.getVersionCode(mContext));
		}
		return appVersionCode;
	}
	
	public void setCipherKeys(String aesKey, String aesIV, String md5Key) {
		mAESKey = aesKey;
		mAESIV = aesIV;
		mMD5Key = md5Key;
	}

	private boolean isValidImei(String imei) {
		return imei != null && imei.length() != 0 && !"000000000000000".equals(imei);
	}
	
	public String getManufacturer() {
		if (TextUtils.isEmpty(manufacturer)) {
			manufacturer = Build.MANUFACTURER;
		}
		return manufacturer;
	}
	
	public String getModel() {
		if (TextUtils.isEmpty(model)) {
			model = Build.MODEL;
		}
		return model;
	}
	
	/**
	 * Each call builds a new map with app, device and network fields; cell and OS values go into a
	 * nested JSON string under uhid, and ts is the current time in milliseconds.
	 */
	public HashMap<String, String> getBaseParams() {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("appId", getAppId());
        paramsMap.put("verName", getVerName());
        paramsMap.put("verCode", getVerCode());
        paramsMap.put("chanId", getChannelId());
        paramsMap.put("dhid", getDhid());
        paramsMap.put("imei", getImei());
        paramsMap.put("mac", getMac());
        paramsMap.put("lang", DeviceInfo2.getLanguage());
        paramsMap.put("manuf", getManufacturer());
        paramsMap.put("model", getModel());
        String netModel = NetworkUtils.getNetworkType(mContext);
        paramsMap.put("netModel", netModel);
        // Wi-Fi names are looked up only when the network type starts with "w"; any other type, or
        // a null WifiStatus, puts empty strings, so both keys are always present.
        if (!TextUtils.isEmpty(netModel) && netModel.startsWith("w")) {
        	WifiStatus wifiStatus = WifiInfoUtil.getWifiStatus(mContext);
            if (wifiStatus != null) {
            	paramsMap.put("capBssid", wifiStatus.bssid);
            	paramsMap.put("capSsid", wifiStatus.ssid);
            } else {
            	paramsMap.put("capBssid", "");
            	paramsMap.put("capSsid", "");
            }
        } else {
        	paramsMap.put("capBssid", "");
        	paramsMap.put("capSsid", "");
        }

        // A JSON failure is logged, and uhid keeps the entries added before it.
        JSONObject uhid = new JSONObject();
        try {
            uhid.put("dcVer", getSdkVersion());
            uhid.put("aid", getAid());
            uhid.put("netOperator", getNetworkOperator());
            uhid.put("cid", getCid());
            uhid.put("lac", getLac());
            uhid.put("osVer", getOsVersion());
            uhid.put("os", "android");
            // id3 is added only when AgentConfig.appDeviceId is non-empty.
            if (!TextUtils.isEmpty(AgentConfig.appDeviceId)) {
				uhid.put("id3", AgentConfig.appDeviceId);
			}
        } catch (Exception e) {
            AgentLogger.log(e);
        }
        paramsMap.put("uhid", uhid.toString());
        paramsMap.put("ts", System.currentTimeMillis() + "");
        return paramsMap;
    }

    /**
     * Built the same way as getBaseParams, with origChanId from ChannelManager added next to
     * chanId and no verName, manuf or model keys.
     */
    public HashMap<String, String> getExtendedParams() {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("appId", getAppId());
        paramsMap.put("origChanId", ChannelManager.getChannel(mContext));
        paramsMap.put("chanId", getChannelId());
        paramsMap.put("dhid", getDhid());
        paramsMap.put("imei", getImei());
        paramsMap.put("mac", getMac());
        paramsMap.put("lang", DeviceInfo2.getLanguage());
        paramsMap.put("longi", Build.MANUFACTURER);
        paramsMap.put("lati", Build.MODEL);
        paramsMap.put("verCode", DeviceInfo.getScreenSize(mContext));
        String netModel = NetworkUtils.getNetworkType(mContext);
        paramsMap.put("netModel", netModel);
        if (!TextUtils.isEmpty(netModel) && netModel.startsWith("w")) {
        	WifiStatus wifiStatus = WifiInfoUtil.getWifiStatus(mContext);
            if (wifiStatus != null) {
            	paramsMap.put("capBssid", wifiStatus.bssid);
            	paramsMap.put("capSsid", wifiStatus.ssid);
            } else {
            	paramsMap.put("capBssid", "");
            	paramsMap.put("capSsid", "");
            }
            
        } else {
        	paramsMap.put("capBssid", "");
        	paramsMap.put("capSsid", "");
        }
        JSONObject uhid = new JSONObject();
        try {
            uhid.put("dcVer", getSdkVersion());
            uhid.put("aid", getAid());
            uhid.put("netOperator", getNetworkOperator());
            uhid.put("cid", getCid());
            uhid.put("lac", getLac());
            uhid.put("osVer", getOsVersion());
            uhid.put("os", "android");
            if (!TextUtils.isEmpty(AgentConfig.appDeviceId)) {
				uhid.put("id3", AgentConfig.appDeviceId);
			}
        } catch (Exception e) {
            AgentLogger.log(e);
        }
        paramsMap.put("uhid", uhid.toString());
        paramsMap.put("ts", "" + System.currentTimeMillis());
        return paramsMap;
    }
	
	/**
	 * Rewrites the caller's map in place: every field is serialised to JSON, URI-encoded,
	 * encrypted and stored under ed, and only pid, appId, dhid, verCode and et stay readable. The
	 * returned map is the same object that was passed in.
	 */
	public HashMap<String, String> encryptParams(String pid, HashMap<String, String> params) {
		try {
			if (encryptEnabled) {
				String jsonStr = new JSONObject(params).toString();
				params.clear();
				params.put("pid", pid);
				params.put("appId", this.getAppId());
				// These read the cached fields directly rather than calling the getters, so they
				// carry whatever an earlier getDhid or getVerCode call stored.
				params.put("dhid", dhid);
				params.put("verCode", appVersionCode);
				params.put("et", "a");
				params.put("ed", AesEncryptor.encrypt(Uri.encode(jsonStr.trim(), "UTF-8"), mAESKey, mAESIV));
			}
			
			// st must go in before sign, so that it is covered by the hash; Signer hashes every
			// value present at that moment, for example pid, appId, dhid, verCode, et, ed and st.
			params.put("st", "m");
			params.put("sign", Signer.sign(params, mMD5Key));
		} catch (Exception e) {
			AgentLogger.log(e);
		}
		return params;
	}
	
	/**
	 * Leaves the fields readable and only appends st and a signature over them.
	 */
	public HashMap<String, String> signParams(String pid, HashMap<String, String> params) {
		try {
			params.put("st", "m");
			params.put("sign", Signer.sign(params, mMD5Key));
		} catch (Exception e) {
			AgentLogger.log(e);
		}
		return params;
	}
	
	/**
	 * Same steps as encryptParams, except that the readable verCode value comes from
	 * DeviceInfo.getScreenSize.
	 */
	public HashMap<String, String> encryptParamsWithVerCode(String pid, HashMap<String, String> params) {
		try {
			if (encryptEnabled) {
				String jsonStr = new JSONObject(params).toString();
				params.clear();
				params.put("pid", pid);
				params.put("appId", this.getAppId());
				params.put("dhid", dhid);
				params.put("verCode", DeviceInfo.getScreenSize(mContext));
				params.put("et", "a");
				params.put("ed", AesEncryptor.encrypt(Uri.encode(jsonStr.trim(), "UTF-8"), mAESKey, mAESIV));
			}

			params.put("st", "m");
			params.put("sign", Signer.sign(params, mMD5Key));

		} catch (Exception e) {
			AgentLogger.log(e);
		}
		return params;
	}
	
	public boolean isEncryptEnabled() {
		return encryptEnabled;
	}
}
