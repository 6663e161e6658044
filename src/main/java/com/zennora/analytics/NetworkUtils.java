/*
 * Classifies the active network into short codes and answers connectivity checks through
 * ConnectivityManager. getNetworkType returns "x" when unknown, "w" plus a Wi-Fi frequency, or
 * "2g", "3g" or "4g" for mobile; both boolean checks return true whenever state cannot be read.
 */
package com.zennora.analytics;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.List;

public class NetworkUtils {
	public static String getNetworkType(Context context) {
		if (context == null) return "x";
		
		try {
			// Without ACCESS_NETWORK_STATE no lookup is made.
			if (context.getPackageManager().checkPermission(permission.ACCESS_NETWORK_STATE, context.getPackageName()) 
					!= PackageManager.PERMISSION_GRANTED) {
				return "x";
			}
			
			ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mgr.getActiveNetworkInfo();
			if (info == null) return "x";
			
			// Connected networks of other types, and any network not connected, fall through to
			// "x".
			if (info.isConnected()) {
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					return getWifiFrequency(context);
				}
				
				if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					return getMobileGeneration(info.getSubtype());
				}
			}
		} catch (Throwable t) {
			// ignored
		}
		
		return "x";
	}
	
	/**
	 * 返回 "w" 加上当前连接的 wifi 频率，取不到时只返回 "w"
	 */
	private static String getWifiFrequency(Context context) {
        // Without Wi-Fi state access only "w" is returned.
        if (!DeviceUtils.canAccessWifiState(context))
        	return "w";

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "w";
        }

        try {
        	WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        	// From Lollipop on the frequency in MHz comes straight from the connection info, e.g.
        	// "w2412".
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
	            return "w" + wifiInfo.getFrequency();
	        }
	        
	        String conntectedWifiSsid = wifiInfo.getSSID();
	        // getSSID wraps the name in quotes, which are stripped here, e.g. quoted Home becomes
	        // Home; two or fewer characters give "w".
	        if (conntectedWifiSsid == null || conntectedWifiSsid.length() <= 2) {
	        	return "w";
	        }
	        conntectedWifiSsid = conntectedWifiSsid.substring(1, conntectedWifiSsid.length() - 1);
	
	        List<ScanResult> scanResults = wifiManager.getScanResults();
	        // The first scan result with the same SSID supplies the frequency, so another access
	        // point of that name may match first.
	        for (ScanResult sr : scanResults) {
	            if (sr.SSID.equals(conntectedWifiSsid)) {
	                return "w" + sr.frequency;
	            }
	        }
        } catch (Throwable t) {
			// ignored
		}
        
        return "w";
    }

	private static String getMobileGeneration(int subType) {
		// Unlisted subtypes, including newer ones, map to "x".
		switch (subType) {
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2g";
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        	return "3g";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4g";
        default:
        	return "x";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			// A missing context, manager or permission, or an exception, all count as available.
			return true;
		}
		
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) return true;
			
			if (context.getPackageManager().checkPermission(permission.ACCESS_NETWORK_STATE, context.getPackageName()) 
					!= PackageManager.PERMISSION_GRANTED) {
				return true;
			}
			
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Connecting also counts as available.
			return (info != null && info.isConnectedOrConnecting());
			
		} catch (Exception e) {
			AgentLogger.debug(e);
		}
		
		return true;
	}

	public static boolean isNetworkConnecting(Context context) {

		if (context == null) {
			return true;
		}

		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) return true;

			if (context.getPackageManager().checkPermission(permission.ACCESS_NETWORK_STATE, context.getPackageName())
					!= PackageManager.PERMISSION_GRANTED) {
				return true;
			}

			NetworkInfo info = cm.getActiveNetworkInfo();
			// True only while connecting but not yet connected; missing state returns true as in
			// isNetworkAvailable.
			return (info != null && info.isConnectedOrConnecting() && !info.isConnected());

		} catch (Exception e) {
			AgentLogger.debug(e);
		}

		return true;
	}

}
