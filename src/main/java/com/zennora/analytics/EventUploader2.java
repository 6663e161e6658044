/*
 * Uploads a list of event records and reports whether the upload succeeded. When
 * AgentConfig.channel is 2, the records go as one JSON array to EventUploader.sendToConsole; on
 * any other channel they are posted as signed form parameters through HttpClient, with several
 * attempts. UploadRequest carries the context, events, timeouts and URLs for one upload. The
 * client's error listener calls adjustRetry, which lengthens a timeout or sets a fallback URL, and
 * the next pass of the loop picks that change up.
 */
package com.zennora.analytics;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventUploader2 {

  /**
   * Shared by all requests. It is written only after a successful retried upload and is sent as
   * "lt" only when greater than 0, so uploads before the first such success carry no "lt".
   */
  private static long costTime = 0; // 上次上传耗时

  static final String EVENT_PARAM_LACTION = "lt";
  static final String EVENT_PARAM_VERSION_CODE = "vc";
  static final String EVENT_PARAM_VERSION_NAME = "vn";
  static final String EVENT_PARAM_UPLOAD_BAGS_FLAG = "ub";

  /**
   * 上传事件列表
   *
   * @param events  要上传的事件列表
   * @param context 上下文
   * @return 是否上传完成
   */
  static boolean uploadEvents(List<EventRecord2> events, Context context) {
    return dispatch(new UploadRequest(context, events));
  }

  /**
   * upload to server
   *
   * @param req 上传请求
   */
  static boolean dispatch(UploadRequest req) {
    // A null request or a null or empty list returns false without touching the network.
    if (req == null || req.events == null || req.events.isEmpty()) {
      return false;
    }

    if (AgentConfig.channel == 2) {
      return uploadBatch(req);
    } else {
      return uploadWithRetry(req);
    }

  }

  private static boolean uploadBatch(UploadRequest request) {

    JSONArray jsonArray = new JSONArray();
    for (EventRecord2 record : request.events) {
      JSONObject object = record.toJson();
      if (object != null) {
        jsonArray.put(object);
      }
    }

    // Records whose toJson returns null are skipped; if every record is skipped, nothing is sent.
    if (jsonArray.length() == 0) {
      return false;
    }

    return EventUploader.sendToConsole(jsonArray,
        null, request.context, false);
  }

  private static boolean uploadWithRetry(UploadRequest request) {
    boolean resultOk = false;

    ElapsedTimer et = new ElapsedTimer();
    et.start();

    // Counts every attempt, including the first, so the default of 5 means at most 5 posts.
    final int maxRetries = request.config.maxRetries;
    HttpClient client = new HttpClient(request.url);
    // The listener changes the shared request and its config, so its changes apply to the
    // following attempt. An error code of 0 is ignored.
    client.setListener(new HttpClient.Listener() {
      @Override
      public void onUploadProgress(int sendBytes, int totalBytes) {
      }

      @Override
      public void onDownloadProgress(int receiveBytes, int totalBytes) {
      }

      @Override
      public void onError(int errorCode) {
        if (errorCode != 0) {
          AgentLogger.d("upload core event failed, error code = %s", errorCode);
          request.adjustRetry(errorCode);
        }
      }
    });

    UploadConfig config = request.config;

    // Success returns true at once, and a retCd other than "0" stops the loop. An empty or
    // non-JSON response moves on to the next attempt. If the network is down before a retry, the
    // method returns false.
    for (int i = 0; i < maxRetries; i++) {

      // 如果不是第一次发送包
      if (i > 0) {

        // 先检查网络
        if (NetworkUtils.isNetworkAvailable(request.context)) {

          // 有网切换url
          if (!TextUtils.isEmpty(request.retryUrl)) {
            // retryUrl is set only after ERROR_HOST_UNREACHABLE, and the primary host is kept in
            // the Host header.
            client.setUrl(request.retryUrl);
            if (!TextUtils.isEmpty(request.host)) {
              client.setHeader("Host", request.host);
            }
          }

          // 有网置retryCount = i
          config.retryCount = i;
          AgentLogger.d("retry upload core event, currentRetryCount = %s",i);
        } else {
          return resultOk;
        }
      }

      // Parameters are rebuilt on each attempt, so the retry flag and "lt" reflect the current
      // state. A null result ends the loop without a post.
      Map<String, String> params = request.buildParams();
      if (params == null) {
        break;
      }

      // 超时时间调整
      client.setTimeouts(config.connectTimeout, config.readTimeout);

      String res = client.post(params);
      if (!TextUtils.isEmpty(res)) {
        try {
          JSONObject jo = new JSONObject(res);
          // getString throws when "retCd" is absent, and that case is handled like an unparseable
          // body.
          String code = jo.getString("retCd");
          if ("0".equals(code)) {
            resultOk = true;
            costTime = et.getElapsedTime();
            return resultOk;
          } else {
            AgentLogger.w("upload core event result error, retCd=%s", code);
            break;
          }
        } catch (JSONException e) {
          // The body is logged on one line, cut to 200 characters; a 500-character body logs only
          // its first 200.
          String truncResult = res.trim().replaceAll("\n", "");
          if (truncResult.length() > 200) {
            truncResult = truncResult.substring(0, 200);
          }
          AgentLogger.w("upload core event result error, res = %s", truncResult);
        }
      }
    }

    return resultOk;
  }

  static class UploadConfig {
    int connectTimeout = 10000;
    int readTimeout = 10000;
    int maxRetries = 5;
    int retryCount = 0;
  }

  static class UploadRequest {
    Context context;
    List<EventRecord2> events;
    UploadConfig config;
    String url;
    String host;
    /**
     * Set only by adjustRetry. Host comes from the primary URL in init, and stays null if parsing
     * throws, in which case no Host header is sent to the fallback.
     */
    String retryUrl;

    UploadRequest(Context context, List<EventRecord2> events) {
      this.context = context;
      this.events = events;
      init();
    }

    private void init() {
      config = new UploadConfig();
      // 赋值url
      url = UploadUrls.getUploadUrl();
      // 解析主机名
      try {
        host = Uri.parse(url).getHost();
      } catch (Throwable t) {
        AgentLogger.e(t);
      }
    }

    private Map<String, String> buildParams() {
      if (events == null || events.isEmpty()) {
        return null;
      }

      JSONArray jsonArray = new JSONArray();
      for (EventRecord2 record : events) {
        JSONObject object = record.toJson();
        if (object != null) {
          jsonArray.put(object);
        }
      }
      if (jsonArray.length() == 0) {
        return null;
      }

      HashMap<String, String> params =
          AnalyticsParams.getInstance().getBaseParams();
      // Added on top of the base parameters. The whole map is then signed with the same pid.
      params.put("pid", UploadUrls.getPid());
      params.put("dcType", "005034");
      params.put("msg", jsonArray.toString());


      // 构建mapSP字段
      JSONObject mapSP = new JSONObject();
      // A failure part-way is only logged; the keys already put are still sent, because mapSP is
      // serialized after the catch.
      try {
        // 耗时
        if (costTime > 0) {
          mapSP.put(EVENT_PARAM_LACTION, String.valueOf(costTime));
        }


        // 版本信息
        mapSP.put(EVENT_PARAM_VERSION_CODE,
            String.valueOf(AppInfo.getVersionCode(context)));
        mapSP.put(EVENT_PARAM_VERSION_NAME, AppInfo.getVersionName(context));

        // 标记位
        boolean retry = config.retryCount > 0;
        BitArray uploadBagsFlag = DeviceFlags.getFlags(context, retry);
        mapSP.put(EVENT_PARAM_UPLOAD_BAGS_FLAG,
            uploadBagsFlag.toHexString());


      } catch (Throwable tr) {
        AgentLogger.e(tr);
      }
      params.put("mapSP", mapSP.toString());

      return AnalyticsParams.getInstance().signParams(UploadUrls.getPid(), params);

    }


    /**
     * 根据errorCode值调整超时，或切换备机url
     *
     * @param errorCode 错误码
     */
    private void adjustRetry(int errorCode) {
      // Each connect timeout adds 10000 to the connect timeout, so two give 30000; a read timeout
      // does the same for the read timeout, and other codes change nothing.
      if (errorCode == HttpClient.ERROR_CONNECT_TIMEOUT) {
        config.connectTimeout += 10000;
      } else if (errorCode == HttpClient.ERROR_READ_TIMEOUT) {
        config.readTimeout += 10000;
      } else if (errorCode == HttpClient.ERROR_HOST_UNREACHABLE) {
        // The fallback URL is used only from the next attempt on; the current post has already
        // failed.
        retryUrl = UploadUrls.getRetryUrl();
      }
    }
  }

}
