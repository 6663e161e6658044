/*
 * Reads the current Wi-Fi network's name, access point address and security type for the analytics
 * fields. getWifiStatus looks for the saved configuration whose SSID matches the connected one and
 * takes its SSID, BSSID and key type. If the saved BSSID is empty or 00:00:00:00:00:00, it uses
 * the live connection's BSSID instead. It never returns null.
 */
package com.zennora.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

public class WifiInfoUtil {
	public static WifiConfiguration findConfiguredNetwork(Context context,
			WifiInfo wifiInfo) {
		List<WifiConfiguration> list = null;
		WifiConfiguration wifiConfiguration = null;
		// SSIDs are compared with surrounding quotes removed, so quoted and unquoted forms match;
		// the first matching configuration wins.
		if (wifiInfo != null && wifiInfo.getSSID() != null) {
			try {
				String curWifiSSID = stripQuotes(wifiInfo.getSSID());
				list = ((WifiManager) context
						.getSystemService(Context.WIFI_SERVICE))
						.getConfiguredNetworks();
				if (list != null) {
					for (WifiConfiguration wifiConfig : list) {
						String configedWifiSSID = stripQuotes(wifiConfig.SSID);
						if (curWifiSSID.equals(configedWifiSSID)) {
							wifiConfiguration = wifiConfig;
							break;
						}
					}
				}
			} catch (Exception e) {
				AgentLogger.log(e);
			}	
		}
		return wifiConfiguration;
	}

	public static String stripQuotes(String str) {
		if (!TextUtils.isEmpty(str)) {
			int len = str.length();
			// Removes one pair of surrounding double quotes, so "\"Home\"" becomes Home; null,
			// empty or a lone quote character is returned as is.
			if (len > 1 && str.charAt(0) == '\"' && str.charAt(len - 1) == '\"') {
				str = str.substring(1, len - 1);
			}
		}
		return str;
	}
	
	/**
	 * Returns 2 for WPA-PSK, 3 for WPA-EAP or 802.1X, 1 when a first WEP key is set, and 0
	 * otherwise; PSK is checked first, so it wins when several are allowed.
	 */
	public static int getSecurityType(WifiConfiguration wifiConfiguration) {
		int securityType = 0;
		// NONE implied by default
		if (wifiConfiguration.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
			securityType = 2;
		} else if (wifiConfiguration.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
				|| wifiConfiguration.allowedKeyManagement
						.get(KeyMgmt.IEEE8021X)) {
			securityType = 3;
		} else if (wifiConfiguration.wepKeys[0] == null) {
			securityType = 0;
		} else {
			securityType = 1;
		}

		return securityType;
	}
	
	public static boolean isValidBssid(String bssid) {
		return bssid != null && bssid.length() != 0
				&& !bssid.equals("00:00:00:00:00:00");
	}

	public static WifiStatus getWifiStatus(Context context) {
		WifiStatus wifiStatus = new WifiStatus();

		// Without network-info access, every field stays empty and the level is 0.
		if (!DeviceUtils.canReadNetworkInfo(context)) {
			wifiStatus.ssid = "";
			wifiStatus.bssid = "";
			wifiStatus.securityLevel = 0;
		} else {
			String ssid = "";
			String bssid = "";
			int securityLevel = 0;
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = null;
			try {
				wifiInfo = wifiManager.getConnectionInfo();
			} catch (Exception e) {
				AgentLogger.log(e);
			}

			if (wifiInfo != null && wifiInfo.getSSID() != null) {
				WifiConfiguration wifiConfiguration = WifiInfoUtil
						.findConfiguredNetwork(context, wifiInfo);
				if (wifiConfiguration != null) {
					ssid = stripQuotes(wifiConfiguration.SSID);
					bssid = wifiConfiguration.BSSID;
					securityLevel = getSecurityType(wifiConfiguration);
				}
			}
			// This also runs when no saved configuration matched, in which case ssid stays ""; the
			// live BSSID is used only while the Wi-Fi network reports connected.
			if (!isValidBssid(bssid)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (networkInfo != null && networkInfo.isConnected() && wifiInfo != null) {
					bssid = wifiInfo.getBSSID();
				}
			}

			wifiStatus.ssid = ssid;
			wifiStatus.bssid = bssid;
			wifiStatus.securityLevel = securityLevel;
		}

		return wifiStatus;
	}
}
