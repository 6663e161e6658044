/*
 * An analytics event stored in table _a through its annotated fields, which can also be built from
 * JSON and turned back into JSON. ext is the JSON form of extras, and putExtra keeps the two in
 * step. The no-argument constructor marks a record as loaded, and such records refuse putExtra;
 * the other constructors build new records that still accept extras.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@TableName("_a")
public class EventRecord2 {
	/**
	 * True only for records from the no-argument constructor, where extras is never assigned and
	 * stays null.
	 */
	private boolean fromDb;
	private Map<String, String> extras; 
	
	@Column("_c")
	public long cts;
	@Column("_d")
	public long seq;
	@Column("_a")
	public String funId;
	@Column("_b")
	public String sid;
	@Column("_e")
	public String ext;
	@Column("_f")
	public int versionCode;
	@Column("_g")
	public String versionName;
	@Column("_h")
	public String chid;
	@Column("_j")
	public String sdkVersion;

	public EventRecord2() {
		this.fromDb = true;
	}

	public EventRecord2(Context ctx, String funId, Map<String, String> extras, long cts, long seq, String sid) {
		this.fromDb = false;
		this.funId = funId;
		this.cts = cts;
		this.seq = seq;
		this.sid = sid;
		
		// The caller's map is kept as the same object, so later putExtra calls change that map
		// too.
		if (extras != null && extras.size() != 0) {
			this.extras = extras;
			this.ext = mapToJson(extras);
		} else {
			this.extras = new HashMap<String, String>();
			this.ext = "";
		}
		
		this.versionCode = AppInfo.getVersionCode(ctx);
		this.versionName = AppInfo.getVersionName(ctx);
		
		// A channel configured through AnalyticsParams wins over AppInfo.getChannel.
		String prefChannelId = AnalyticsParams.getInstance().getChannelId();
		this.chid = TextUtils.isEmpty(prefChannelId) ? AppInfo.getChannel(ctx) : prefChannelId;

		this.sdkVersion = "2.1.3";
	}
	
	/**
	 * Reads the JSON that toJson writes. A missing cts or vCode makes parseLong or parseInt throw;
	 * the error is logged and the remaining fields keep their defaults, and extras stays null if
	 * parsing stops before ext.
	 */
	public EventRecord2(String jsonStr) {
		this.fromDb = false;
		try {
			JSONObject json = new JSONObject(jsonStr);
			this.funId = json.optString("funId");
			this.cts = Long.parseLong(json.optString("cts"));
			this.seq = json.optLong("seq");
			this.sid = json.optString("sid");
			if (json.has("ext")) {
				this.ext = json.optString("ext");
				
				// ext is itself a JSON object string, and each of its values is read as a string.
				JSONObject extJson = new JSONObject(this.ext);
				Map<String, String> extMap = new HashMap<String, String>();
				Iterator<String> it = extJson.keys();
				while (it.hasNext()) {
					String key = it.next();
					extMap.put(key, extJson.getString(key));
				}
				this.extras = extMap;
			} else {
				this.ext = "";
				this.extras = new HashMap<String, String>();
			}
			
			this.versionCode = Integer.parseInt(json.optString("vCode"));
			this.versionName = json.optString("vName");
			this.chid = json.optString("chid"); 
			this.sdkVersion = json.optString("sdk");
		} catch (Throwable e) {
			AgentLogger.logErrorWithMessage(e, "event from sp error");
		}
	}
	
	public void putExtra(String key, String value) {
		if (fromDb) {
			AgentLogger.logMessage("Can not put data to event from db record.");
			return;
		}
		
		if (TextUtils.isEmpty(key)) {
			return;
		}
		
		// An empty value removes the key.
		if (TextUtils.isEmpty(value)) {
			extras.remove(key);
			ext = mapToJson(extras);
		} else {
			extras.put(key, value);
			// Both branches re-serialise the whole map, so ext always matches extras.
			ext = mapToJson(extras);
		}
	}

	/**
	 * Returns "" rather than null when the map cannot be serialised.
	 */
	private static String mapToJson(Map<String, String> map) {
		String res = "";
		try {
			JSONObject jsonObj = new JSONObject(map);
			res = jsonObj.toString();
			if (TextUtils.isEmpty(res)) {
				res = "";
			}
		} catch (Exception ex) {
			res = "";
		}
		return res;
	}
	
	/**
	 * Every value is written as a string, including cts, seq and vCode. seq is written only when
	 * positive, and ext, chid and sid only when non-empty. Returns null if building the JSON
	 * fails.
	 */
	public JSONObject toJson() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("funId", this.funId);

		if (!TextUtils.isEmpty(this.ext)) {
			map.put("ext", this.ext);
		}
		
		map.put("cts", this.cts + "");
		
		if (this.seq > 0) {
			map.put("seq", this.seq + "");
		}
		map.put("vCode", this.versionCode + "");
		map.put("vName", this.versionName);
		map.put("sdk", this.sdkVersion);
        
		if (!TextUtils.isEmpty(chid)) {
			map.put("chid", chid);
		}
		
		if (!TextUtils.isEmpty(this.sid)) { 
			map.put("sid", this.sid);
		}
		
		JSONObject json = null;
		try {
			json = new JSONObject(map);
		} catch (Throwable e) {
			AgentLogger.logThrowable(e);
		}
		
		return json;
	}
	
	/**
	 * Create a copy of this record
	 * @return  copy of this record
	 */
	public EventRecord2 copy() {
		// Starts from the no-argument constructor and then overwrites fromDb, so a copy of a new
		// record still accepts extras; extras is a new map, so putExtra on the copy leaves the
		// original unchanged.
		EventRecord2 copy = new EventRecord2();
		copy.fromDb = fromDb;
		copy.seq = seq;
		copy.cts = cts;
		copy.funId = funId;
		copy.ext = ext;
		copy.sid = sid;
		copy.versionCode = versionCode;
		copy.versionName = versionName;
		copy.chid = chid;
		copy.sdkVersion = sdkVersion;
		copy.extras = extras == null ? null : new HashMap<String, String>(extras);
		return copy;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	public boolean isSessionEvent() {
		return "sessions".equals(funId);
	}

	public boolean isNewDeviceEvent() {
		return "$new_deviceid".equals(funId);
	}
}
