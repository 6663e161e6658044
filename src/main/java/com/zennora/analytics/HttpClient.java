package com.zennora.analytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Form-encoded (UTF-8) POST over HttpURLConnection. post returns the response body, or null on a
 * failure or a non-2xx status, after telling the listener the error code.
 */
public class HttpClient {
    /** Any failure not listed below. */
    public static final int ERROR_OTHER = 1;
    /** The server answered with a status other than 2xx. */
    public static final int ERROR_HTTP_STATUS = 2;
    public static final int ERROR_CONNECT_TIMEOUT = 4;
    public static final int ERROR_READ_TIMEOUT = 5;
    /** Unknown host, refused or unreachable: EventUploader2 switches to the retry url. */
    public static final int ERROR_HOST_UNREACHABLE = 6;

    public interface Listener {
        void onUploadProgress(int sendBytes, int totalBytes);

        void onDownloadProgress(int receiveBytes, int totalBytes);

        /** Called only on failure, with one of the ERROR_ codes. */
        void onError(int errorCode);
    }

    private String url;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private Listener listener;

    public HttpClient(String url) {
        this.url = url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setTimeouts(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String post(Map<String, String> params) {
        HttpURLConnection conn = null;
        boolean connected = false;
        try {
            byte[] body = encode(params).getBytes("UTF-8");
            if ("gzip".equalsIgnoreCase(headers.get("Content-Encoding"))) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(bos);
                gz.write(body);
                gz.close();
                body = bos.toByteArray();
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            conn.setFixedLengthStreamingMode(body.length);
            conn.connect();
            connected = true;
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            if (listener != null) {
                listener.onUploadProgress(body.length, body.length);
            }
            int status = conn.getResponseCode();
            if (status < 200 || status > 299) {
                AgentLogger.w("http post %s answered %s", url, status);
                fail(ERROR_HTTP_STATUS);
                return null;
            }
            int total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                res.write(buf, 0, n);
                if (listener != null) {
                    listener.onDownloadProgress(res.size(), total);
                }
            }
            in.close();
            return res.toString("UTF-8");
        } catch (SocketTimeoutException e) {
            AgentLogger.w("http post %s timed out: %s", url, e);
            fail(connected ? ERROR_READ_TIMEOUT : ERROR_CONNECT_TIMEOUT);
        } catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
            AgentLogger.w("http post %s: host not reached: %s", url, e);
            fail(ERROR_HOST_UNREACHABLE);
        } catch (Exception e) {
            AgentLogger.e(e);
            fail(ERROR_OTHER);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    private void fail(int code) {
        if (listener != null) {
            listener.onError(code);
        }
    }

    /** A null value goes out as "null", the text that Signer signed for it. */
    static String encode(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
