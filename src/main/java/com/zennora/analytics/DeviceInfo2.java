/*
 * Static helpers that read device and app identifiers for the analytics fields. The telephony and
 * settings getters turn a missing value or a thrown exception into "". getChannel and getAppId
 * instead return null when the manifest metadata lacks a value or holds an empty one.
 */
package com.zennora.analytics;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.util.Locale;

public class DeviceInfo2 extends DeviceIdBase {

	public static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getNetworkOperator(Context context) {
        String networkOperator = "";
        try {
            networkOperator = getTelephonyManager(context)
                    .getNetworkOperator();
            if (TextUtils.isEmpty(networkOperator)) {
                networkOperator = "";
            }
        } catch (Exception e) {
            networkOperator = "";
        }

        return networkOperator;
    }

    /**
     * Reads the android_id entry of Settings.Secure; null becomes "".
     */
    public static String getAndroidId(Context context) {
        String androidId = "";
        try {
        	androidId = Settings.Secure
                    .getString(context.getContentResolver(),
                            "android_id");
            if (androidId == null) {
            	androidId = "";
            }
        } catch (Exception e) {
            AgentLogger.log(e);
            androidId = "";
        }
        return androidId;
    }

    public static String getLac(Context context) {
        String lac = "";
        if (!DeviceUtils.canReadNetworkInfo(context)) {
            lac = "";
        } else {
            lac = "";

            try {
                CellLocation cellLocation = getTelephonyManager(context)
                        .getCellLocation();
                if (cellLocation == null) {
                    lac = "";
                } else {
                    // Only a GsmCellLocation yields a value here; any other location type, a null
                    // location or no network-info access leaves "".
                    if (cellLocation instanceof GsmCellLocation) {
                        lac = String
                                .valueOf(((GsmCellLocation) cellLocation)
                                        .getLac());
                    }
                }
            } catch (Exception e) {
                lac = "";
            }

        }

        return lac;
    }

    /**
     * Follows the same rules as getLac, but returns the GSM cell id.
     */
    public static String getCid(Context context) {
        String cid = "";

        if (!DeviceUtils.canReadNetworkInfo(context)) {
            cid = "";
        } else {
        	cid = "";
            try {
                CellLocation cellLocation = getTelephonyManager(context)
                        .getCellLocation();
                if (cellLocation == null) {
                	cid = "";
                } else {
                    if (cellLocation instanceof GsmCellLocation) {
                    	cid = String
                                .valueOf(((GsmCellLocation) cellLocation)
                                        .getCid());
                    }
                }
            } catch (Exception e) {
            	cid = "";
            }
        }

        return cid;
    }

    /**
     * Maps "zh" and an empty language to "cn" and every other language to "en"; "fr", for example,
     * gives "en".
     */
    public static String getLanguage() {
       String language = Locale.getDefault().getLanguage();
       return TextUtils.isEmpty(language)? "cn": (language.equalsIgnoreCase("zh")? "cn": "en");
    }

    public static String getChannel(Context context) {
    	String res = "";
        Bundle metaData = AppMetaData.getMetaData(context);
        if (metaData != null) {
        	res = metaData.getString("DC_CHANNEL");
        }
        // Empty and missing values both become null, so the cached field in AnalyticsParams stays
        // empty and is read again on the next call.
        return res == null || res.length() == 0 ? null : res;
    }

    public static String getAppId(Context context) {
    	String res = null;
    	Bundle metaData = AppMetaData.getMetaData(context);
        if (metaData != null)
        	res = metaData.getString("DC_APP_ID");
        return res == null || res.length() == 0 ? null : res;
    }
}
