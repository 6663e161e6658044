package com.zennora.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiStatus {
	public String ssid = "";
	public String bssid = "";
	public int securityLevel = 0;

	public JSONObject toJson() {
		JSONObject localJSONObject = new JSONObject();
		try {
			localJSONObject.put("ssid", this.ssid);
			localJSONObject.put("bssid", this.bssid);
			localJSONObject.put("securityLevel",
					String.valueOf(this.securityLevel));
		} catch (JSONException e) {
			AgentLogger.log(e);
			localJSONObject = new JSONObject();
		}

		return localJSONObject;
	}
}
