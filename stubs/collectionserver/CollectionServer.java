/*
 * Stand-in for the analytics collection server, which cannot be had here. A small working
 * server on 127.0.0.1 (a free port, chosen at start) that takes the form POSTs of
 * EventUploader/EventUploader2 on any path: it decodes the form (gunzipping a gzip body), checks
 * `sign` as the client makes it (the values of all other fields sorted by key, then the MD5 key,
 * MD5 hex, any case), keeps and prints the events of `msg` (a JSON array), and answers
 * {"retCd":"0"}, or {"retCd":"1"} when the sign does not match (nothing is kept then).
 */
package collectionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionServer {
    private final String md5Key;
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private int requests;
    private HttpServer server;

    public CollectionServer(String md5Key) {
        this.md5Key = md5Key;
    }

    /** Starts on a free loopback port and returns the base url, "http://127.0.0.1:PORT". */
    public String start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The events accepted so far, in arrival order. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<JSONObject>(events);
    }

    /** The number of requests received, rejected ones included. */
    public synchronized int requests() {
        return requests;
    }

    private void handle(HttpExchange ex) {
        try {
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            Map<String, String> form = new TreeMap<String, String>();
            for (String pair : body.toString("UTF-8").split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
            String retCd = accept(form) ? "0" : "1";
            byte[] answer = ("{\"retCd\":\"" + retCd + "\"}").getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, answer.length);
            OutputStream out = ex.getResponseBody();
            out.write(answer);
            out.close();
        } catch (Exception e) {
            System.out.println("collectionserver: bad request: " + e);
        } finally {
            ex.close();
        }
    }

    private synchronized boolean accept(Map<String, String> form) throws Exception {
        requests++;
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> f : form.entrySet()) {
            if (!"sign".equals(f.getKey())) {
                data.append(f.getValue());
            }
        }
        data.append(md5Key);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data.toString().getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        if (!hex.toString().equalsIgnoreCase(form.get("sign"))) {
            System.out.println("collectionserver: sign mismatch, pid=" + form.get("pid"));
            return false;
        }
        String msg = form.get("msg");
        try {
            JSONArray list = new JSONArray(msg == null ? "[]" : msg);
            for (int i = 0; i < list.length(); i++) {
                JSONObject event = list.getJSONObject(i);
                events.add(event);
                System.out.println("collectionserver: event " + event);
            }
        } catch (Exception e) {
            System.out.println("collectionserver: msg is not a JSON array of objects: " + e);
        }
        return true;
    }
}
