package com.zennora.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Device identifiers behind their permission checks; empty when a permission is missing or the
 * system refuses.
 */
public class DeviceIdBase {
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        if (!DeviceUtils.canReadPhoneState(context)) {
            return "";
        }
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Throwable t) {
            AgentLogger.debug(t);
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getMac(Context context) {
        if (!DeviceUtils.canAccessWifiState(context)) {
            return "";
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.getConnectionInfo().getMacAddress();
        } catch (Throwable t) {
            AgentLogger.debug(t);
            return "";
        }
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }
}
