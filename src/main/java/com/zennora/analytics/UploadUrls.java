package com.zennora.analytics;

/**
 * Where events are uploaded. The server is a setting: the system property "wkanalytics.server"
 * holds its base url (e.g. http://127.0.0.1:8080), "wkanalytics.retryServer" the base of the
 * retry url (the same base when unset). Both are read on each call; unset means no url (null).
 */
public class UploadUrls {
    public static final String SERVER_PROPERTY = "wkanalytics.server";
    public static final String RETRY_SERVER_PROPERTY = "wkanalytics.retryServer";
    public static final String UPLOAD_PATH = "/analytics/collect";
    private static final String PID = "evtupload01";

    public static String getUploadUrl() {
        return join(System.getProperty(SERVER_PROPERTY));
    }

    public static String getRetryUrl() {
        return join(System.getProperty(RETRY_SERVER_PROPERTY, System.getProperty(SERVER_PROPERTY)));
    }

    public static String getPid() {
        return PID;
    }

    private static String join(String base) {
        if (base == null || base.length() == 0) {
            return null;
        }
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + UPLOAD_PATH;
    }
}
