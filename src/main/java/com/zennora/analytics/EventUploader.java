/*
 * Serializes events to a JSON array and posts them signed to the upload URL, or to a debug console
 * when AgentConfig.channel is 2. uploadEvent and uploadEvents take EventRecord2 objects and
 * uploadTextEvents takes stored JSON lines; all three end in sendEvents, which succeeds on a retCd
 * of "0". With feedback on, the seqs of the last accepted batch are kept so a resent batch skips
 * events already delivered, and UseqCounter records batch sizes reported in later requests. The
 * static sets and lastLatency are shared by all callers, and the sets are guarded by the class
 * lock.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventUploader {

    /**
     * Seqs from the latest accepted feedback batch plus every known duplicate; replaced, not
     * grown, after each success.
     */
    private static Set<String>  sentSeqs = new HashSet<String>();
    /**
     * Seqs skipped as already sent. Nothing here clears it, and each success copies it into
     * sentSeqs, so a skipped seq stays skipped.
     */
    private static Set<String>  duplicateSeqs = new HashSet<String>();

    /**
     * Duration of the last completed post as measured by ElapsedTimer; 0 until then. Later
     * requests report it as "lt".
     */
    private static long lastLatency = 0;

    /**
     * Wraps the event in a one-element list; a null event returns false without any request.
     */
    static boolean uploadEvent(EventRecord2 event, Context context, boolean feedbackUseq) {
        boolean eventSent = false;
        if (event != null) {
            List<EventRecord2> list = new ArrayList<EventRecord2>();
            list.add(event);
            eventSent = uploadEvents(list, context, feedbackUseq);
        }
        return eventSent;
    }

    /**
     * Each line must be a JSON object. Lines whose seq is in sentSeqs are skipped, and the rest
     * get "txt":"1" added to their ext. On the first malformed line it returns true without
     * sending anything from the batch.
     */
    static boolean uploadTextEvents(List<String> texts, Context context) {
        if ((texts == null) || (texts.size() == 0)) {
            return false;
        }
        List<String> seqs = new ArrayList<String>();
        JSONArray jsonArray = new JSONArray();
        for (String text : texts) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(text);
                // Lines without seq are sent but never deduplicated.
                if (jsonObject.has("seq")) {
                    String seq = jsonObject.getString("seq");
                    synchronized (EventUploader.class) {
                        if (sentSeqs.contains(seq)) {
                            duplicateSeqs.add(seq);
                            continue;
                        }
                    }
                    seqs.add(seq);
                }
                JSONObject extJson = new JSONObject();
                if (jsonObject.has("ext")) {
                    Object ext = jsonObject.get("ext");
                    // ext may be stored as a nested object or as a JSON string; toString and
                    // reparse handle both, and it is written back as a string.
                    extJson = new JSONObject(ext.toString());
                }
                extJson.put("txt", "1");
                jsonObject.put("ext", extJson.toString());
            } catch (JSONException e) {
                AgentLogger.logError(e, "text recorder json error");
                // 要删除当前文件
                return true;
            }
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
        }
        return sendEvents(jsonArray, seqs, context, true);
    }

    /**
     * With feedback false, no seq is checked or recorded, so every event is sent.
     */
    static boolean uploadEvents(List<EventRecord2> events, Context context, boolean feedback) {
        if ((events == null) || (events.size() == 0)) {
            return false;
        }
        List<String> seqs = new ArrayList<String>();
        JSONArray jsonArray = new JSONArray();
        for (EventRecord2 event : events) {
            if (feedback) {
                String seq = String.valueOf(event.seq);
                // Example: seqs 5,6,7 are accepted, so sentSeqs is {5,6,7}. If the store then
                // returns 6,7,8, then 6 and 7 go to duplicateSeqs, only 8 is sent, and after
                // success sentSeqs is {6,7,8}.
                synchronized (EventUploader.class) {
                    if (sentSeqs.contains(seq)) {
                        duplicateSeqs.add(seq);
                        continue;
                    }
                }
                seqs.add(String.valueOf(event.seq));
            }
            JSONObject jsonObject = event.toJson();
            // An event whose toJson is null is left out of the payload, though its seq was already
            // added.
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
        }
        return sendEvents(jsonArray, seqs, context, feedback);
    }

    /**
     * Returns false on an empty array, an empty or missing reply, a non-zero retCd, or a reply
     * that is not JSON.
     */
    private static boolean sendEvents(JSONArray jsonArray, List<String> seqs, Context context, boolean feedback) {
        boolean eventSent = false;
        if ((jsonArray == null) || (jsonArray.length() == 0)) {
            return eventSent;
        }
        // mode 2 sends the events to the debug console instead of the server
        if (AgentConfig.channel == 2) {
            return sendToConsole(jsonArray, seqs, context, feedback);
        }
        // A retry count of 1 allows one resend after an empty reply; the resend carries full
        // device flags.
        String result = postWithRetry(UploadUrls.getUploadUrl(), jsonArray, context, 1, feedback);
        if ((result == null) || (result.length() == 0)) {
            return eventSent;
        }
        try {
            JSONObject json = new JSONObject(result);
            String retCode = json.getString("retCd");
            if ("0".equals(retCode)) {
                eventSent = true;
                if (feedback) {
                    // Counts the whole payload, including lines that had no seq.
                    UseqCounter.getInstance(context).updateCounts(jsonArray.length());
                    synchronized (EventUploader.class) {
                        // Clearing first keeps the set to the latest batch plus known duplicates.
                        sentSeqs.clear();
                        sentSeqs.addAll(duplicateSeqs);
                        sentSeqs.addAll(seqs);
                    }
                }
            } else {
                AgentLogger.warn("upload event failed, result[%s]", json.toString());
            }
        } catch (JSONException e) {
            // Non-JSON replies are flattened to one line and cut to 200 characters before logging.
            result = result.trim().replaceAll("\n", "");
            if (result.length() > 200) {
                result = result.substring(0, 200);
            }
            AgentLogger.error("upload result error, res = %s", result);
        }
        return eventSent;
    }

    /**
     * Posts an HTML rendering of the batch with the device id as userid. Any non-empty reply
     * counts as success and updates the counters and sentSeqs the same way sendEvents does.
     */
    static boolean sendToConsole(JSONArray jsonArray, List<String> seqs, Context context, boolean feedback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", DeviceInfo.getDhid(context));
        // Short device flags here; the useq block appears only when feedback is on.
        params.put("data", buildConsoleHtml(jsonArray, context, false, feedback));
        String result = HttpSender.sendRequest("http://test-console.example/sdk-console/console/sendConsoleData", params);
        if ((result == null) || (result.length() == 0)) {
            return false;
        }
        if (feedback) {
            UseqCounter.getInstance(context).updateCounts(jsonArray.length());
            synchronized (EventUploader.class) {
                sentSeqs.clear();
                sentSeqs.addAll(duplicateSeqs);
                sentSeqs.addAll(seqs);
            }
        }
        return true;
    }

    /**
     * Builds a header line (time, last latency, device flags, network type, Wi-Fi SSID and, with
     * fullUe, the useq counters), then one line per event. Each event object is edited in place:
     * version, sdk and channel fields are removed, cts is formatted as HH:mm:ss.SSS, sid is
     * trimmed, and fields are wrapped in colour tags. Events that throw JSONException are left
     * out.
     */
    private static String buildConsoleHtml(JSONArray jsonArray, Context context, boolean fullUb, boolean fullUe) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        StringBuilder sb = new StringBuilder();
        sb.append("<br/>");
        //ts
        Date timestamp = new Date(System.currentTimeMillis());
        sb.append("ts:").append("<font color=\"#70865D\">").append(sdf.format(timestamp)).append("</font>");
        //lt
        if (lastLatency > 0) {
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append("lt:").append("<font color=\"#70865D\">").append(lastLatency).append("</font>");
        }
        //ub
        BitArray deviceFlags = DeviceFlags.getFlags(context, fullUb);
        sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append("ub:").append("<font color=\"#70865D\">").append(deviceFlags.toString()).append("</font>");
        //netModel
        String netType = NetworkUtils.getNetworkType(context);
        sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append("netModel:").append("<font color=\"#70865D\">").append(netType).append("</font>");
        //wifi
        WifiStatus wifiData = WifiInfoUtil.getWifiStatus(context);
        sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append("WiFi:").append("<font color=\"#70865D\">").append(wifiData.ssid).append("</font>");
        //useq
        if (fullUe) {
            Pair<Long, int[]> useqInfo = UseqCounter.getInstance(context).getUseqInfo();
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append("uSeq:").append("<font color=\"#70865D\">").append(String.valueOf(useqInfo.first)).append("</font>");
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append("count:").append("<font color=\"#70865D\">").append(jsonArray.length()).append("</font>");
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append("hisCounts:").append("<font color=\"#70865D\">").append(Arrays.toString(useqInfo.second)).append("</font>");
        }
        sb.append("<br/>");
        //events
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                jsonObject.remove("vName");
                jsonObject.remove("vCode");
                jsonObject.remove("sdk");
                jsonObject.remove("chid");
                long cts = Long.parseLong(jsonObject.getString("cts"));
                jsonObject.put("cts", "<font color=\"#70865D\">" + sdf.format(new Date(cts)) + "</font>");

                if (jsonObject.has("sid")) {
                    String sid = jsonObject.getString("sid");
                    if (!TextUtils.isEmpty(sid)) {
                        sid = sid.substring(27);
                        jsonObject.put("sid", sid);
                    }
                }
                if (jsonObject.has("seq")) {
                    jsonObject.put("seq", "<font color=\"#7FA483\">" + jsonObject.getString("seq") + "</font>");
                }
                jsonObject.put("funId", "<font color=\"#FF5733\">" + jsonObject.getString("funId") + "</font>");

                String extStr = jsonObject.getString("ext");
                JSONObject extJson = new JSONObject(extStr);
                // A base64 "rb" value is turned back into its bit form by BitArray for display.
                if (extJson.has("rb")) {
                    String b64 = extJson.getString("rb");
                    BitArray bitArray = new BitArray(b64);
                    extJson.put("rb", bitArray.toString());
                }

                jsonObject.put("ext", "<font color=\"#9B7FA4\">" + extJson.toString() + "</font>");

                sb.append(jsonObject.toString());
                sb.append("<br/>");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sb.append("<br/>");
        // Removes every backslash, including the escape JSONObject.toString puts before "/" in
        // "</font>", so the tags render.
        return sb.toString().replaceAll("\\\\", "");
    }

    /**
     * Each null or empty reply resends with retryCount - 1 until the count reaches 0, so a count
     * of 1 means at most two requests. Params are rebuilt on every attempt, with full device flags
     * whenever the count is not 1. Only the attempt that ends the chain sets lastLatency, and it
     * measures that attempt alone.
     */
    private static String postWithRetry(String url, JSONArray jsonArray, Context context, int retryCount, boolean feedback) {
        if ((jsonArray == null) || (jsonArray.length() == 0)) {
            return null;
        }
        HashMap<String, String> params = buildRequestParams(jsonArray, context, (retryCount != 1), feedback);
        if ((params == null) || (params.isEmpty())) {
            return null;
        }
        String res = null;
        ElapsedTimer timer = new ElapsedTimer();
        timer.start();
        res = HttpSender.sendRequest(url, params);
        if (((res == null) || (res.length() == 0)) && (retryCount > 0)) {
            return postWithRetry(url, jsonArray, context, retryCount - 1, feedback);
        }
        lastLatency = timer.getElapsedTime();
        return res;
    }

    private static HashMap<String, String> buildRequestParams(JSONArray jsonArray, Context context, boolean fullUb, boolean fullUe) {
        String data = jsonArray.toString();
        // The map returned by signParams is what gets posted; a null or empty result makes
        // postWithRetry give up before sending.
        HashMap<String, String> params = AnalyticsParams.getInstance().getBaseParams();
        params.put("pid", UploadUrls.getPid());
        params.put("dcType", "005034");
        // The whole batch travels as one form field holding the array's JSON text.
        params.put("msg", data);
        fillExtraParams(params, context, fullUb, fullUe, jsonArray.length());
        return AnalyticsParams.getInstance().signParams(UploadUrls.getPid(), params);
    }

    /**
     * Fills "mapSP" with a JSON string holding the last latency when known, the app version, and
     * device flags in hex. With fullUe it also holds the useq counter, the last three batch sizes
     * and this batch's count. If filling fails, the error is logged and whatever was already added
     * is still sent.
     */
    private static void fillExtraParams(HashMap<String, String> params, Context context, boolean fullUb, boolean fullUe, int count) {
        if (params == null) {
            return;
        }
        JSONObject extJson = new JSONObject();
        try {
            if (lastLatency > 0) {
                extJson.put("lt", String.valueOf(lastLatency));
            }
            extJson.put("vc", String.valueOf(AppInfo.getVersionCode(context)));
            extJson.put("vn", AppInfo.getVersionName(context));

            BitArray deviceFlags = DeviceFlags.getFlags(context, fullUb);
            extJson.put("ub", deviceFlags.toHexString());

            if (fullUe) {
                Pair<Long, int[]> useqInfo = UseqCounter.getInstance(context).getUseqInfo();
                extJson.put("us", String.valueOf(useqInfo.first));
                extJson.put("hc", Arrays.toString(useqInfo.second));
                // cc is stored as a number while the other keys are strings.
                extJson.put("cc", count);
            }
        } catch (Throwable e) {
            AgentLogger.debugError(e);
        }
        params.put("mapSP", extJson.toString());
    }
}
