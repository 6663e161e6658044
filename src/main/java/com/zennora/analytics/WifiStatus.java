/*
 * Holds a Wi-Fi name, access point address and security level; toJson writes the level as a string
 * and returns an empty object if a put fails.
 */
package com.zennora.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiStatus {
	public String ssid = "";
	public String bssid = "";
	public int securityLevel = 0;

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("ssid", this.ssid);
			json.put("bssid", this.bssid);
			json.put("securityLevel",
					String.valueOf(this.securityLevel));
		} catch (JSONException e) {
			AgentLogger.log(e);
			json = new JSONObject();
		}

		return json;
	}
}
