/*
 * Posts form fields to a URL through HttpClient and returns whatever its post returns; the flag
 * only adds a gzip Content-Encoding header.
 */
package com.zennora.analytics;

import java.util.Map;

public class HttpSender {
    public static String sendRequest(String url, Map<String, String> map) {
        return sendRequestWithEncoding(url, map, false);
    }

    public static String sendRequestWithEncoding(String url,
                                                 Map<String, String> map,
                                                 boolean encoding) {
        HttpClient httpRequest = new HttpClient(url);
        if (encoding) {
            httpRequest.setHeader("Content-Encoding", "gzip");
        }
        return httpRequest.post(map);
    }
}
