/*
 * Tests the upload rules one at a time against two local endpoints: a CollectionServer with
 * MyApp's key, and a capture server that stores each posted form in forms and replies with
 * whatever answer holds. The tests cover EventUploader's signed form fields, its memory of
 * accepted seqs, HttpClient's error codes, and how adjustRetry raises timeouts and switches URL.
 * They also cover EventUploader2's retries and RecordStore's file roll-over and naming. Each test
 * starts with answer set to success and ends with the URL properties reset, since the agent reads
 * its endpoints from system properties.
 */
package com.zennora.analytics;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import collectionserver.CollectionServer;
import com.solbevia.librarywifi.MyApp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the uploads rest on. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {
    /**
     * The app's signing key, used both by the collection server and by the signature check below.
     */
    private static final String KEY = new MyApp().MD5_KEY;
    /** The forms posted to the capture server, which answers with answer. */
    private static final List<Map<String, String>> forms = new CopyOnWriteArrayList<Map<String, String>>();
    /**
     * Volatile because the capture server's handler thread reads it while tests change it.
     */
    private static volatile String answer;
    private static CollectionServer server;
    private static HttpServer capture;
    private static String serverUrl;
    private static String captureUrl;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass public static void startServers() throws Exception {
        server = new CollectionServer(KEY);
        serverUrl = server.start();
        System.setProperty(UploadUrls.SERVER_PROPERTY, serverUrl);
        // Port 0 takes any free port; backlog 0 leaves the default.
        capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        capture.createContext("/", ex -> {
            Map<String, String> form = new HashMap<String, String>();
            // Decodes the urlencoded body; a pair without "=" maps its key to an empty string.
            for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
            }
            forms.add(form);
            // Every request gets status 200, and only the body varies with answer.
            byte[] body = answer.getBytes(UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        capture.start();
        captureUrl = "http://127.0.0.1:" + capture.getAddress().getPort();
    }

    @AfterClass public static void stopServers() {
        server.stop();
        capture.stop(0);
    }

    @Before public void acceptAll() {
        // Every test starts from the success code 0; tests that want a rejection set another
        // answer.
        answer = "{\"retCd\":\"0\"}";
    }

    @After public void restoreUrls() {
        // Resets the main endpoint and drops any retry URL, so no test leaves its endpoints to the
        // next.
        System.setProperty(UploadUrls.SERVER_PROPERTY, serverUrl);
        System.clearProperty(UploadUrls.RETRY_SERVER_PROPERTY);
    }

    @Test public void requestCarriesTheParamsSignedWithTheMd5Key() throws Exception {
        System.setProperty(UploadUrls.SERVER_PROPERTY, captureUrl);
        // With feedback on, the capture server's retCd 0 makes this call return true.
        assertTrue(EventUploader.uploadEvents(Arrays.asList(record("params", 910001)), ctx, true));
        Map<String, String> form = null;
        // forms is shared across tests and also gets the agent's own uploads, so the form is
        // picked by the funId in its msg.
        for (Map<String, String> f : forms) {
            if (f.get("msg").contains("\"params\"")) {
                form = f;
            }
        }
        assertEquals("evtupload01", form.get("pid"));
        assertEquals("005034", form.get("dcType"));
        assertEquals("m", form.get("st"));
        assertEquals(new MyApp().APP_ID, form.get("appId"));
        assertEquals(new MyApp().CHANNEL_ID, form.get("chanId"));
        assertEquals("910001", new JSONArray(form.get("msg")).getJSONObject(0).getString("seq"));
        JSONObject mapSP = new JSONObject(form.get("mapSP"));
        for (String key : new String[] {"vc", "vn", "ub", "us", "hc", "cc"}) {
            assertTrue(key, mapSP.has(key));
        }
        // Sorting by key and dropping sign rebuilds the signed text: the values joined in key
        // order, then the key. For example, form {a=1, b=2} must carry md5("12" + KEY).
        TreeMap<String, String> signed = new TreeMap<String, String>(form);
        String sign = signed.remove("sign");
        // Compared in lower case, so a sign sent in upper-case hex still matches.
        assertEquals(md5(String.join("", signed.values()) + KEY), sign.toLowerCase(Locale.ROOT));
        // A null value goes out as "null", the text that Signer signed.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("msg", "[]");
        params.put("none", null);
        assertEquals("{\"retCd\":\"0\"}", new HttpClient(serverUrl).post(AnalyticsParams.getInstance().signParams("p", params)));
    }

    @Test public void acceptedSeqsAreNotSentAgain() throws Exception {
        // Each batch the agent has accepted replaces the sent seqs: let it send what it stored.
        UploadTest.await("agent store empty", () -> DataStore.getInstance(ctx).getEventCount() == 0,
                () -> TriggerManager.getInstance().onGotoBackground());
        // Switched only after the agent's store is empty, so the forms below hold just these
        // calls.
        System.setProperty(UploadUrls.SERVER_PROPERTY, captureUrl);
        List<EventRecord2> a = Arrays.asList(record("dup_a", 920001));
        List<EventRecord2> c = Arrays.asList(record("dup_c", 920003));
        assertTrue(EventUploader.uploadEvents(a, ctx, true));
        // Seq 920001 was just accepted, so nothing is sent and the call returns false.
        assertFalse(EventUploader.uploadEvents(a, ctx, true));
        // dup_a is dropped from the batch, and dup_b alone goes out.
        assertTrue(EventUploader.uploadEvents(Arrays.asList(a.get(0), record("dup_b", 920002)), ctx, true));
        assertTrue(EventUploader.uploadEvents(a, ctx, false)); // no feedback, no check
        answer = "{\"retCd\":\"1\"}";
        // Rejected with retCd 1: the form is still posted, so it shows up in forms, but the call
        // returns false.
        assertFalse(EventUploader.uploadEvents(c, ctx, true));
        answer = "{\"retCd\":\"0\"}";
        assertTrue(EventUploader.uploadEvents(c, ctx, true)); // a rejected batch leaves no trace
        // Forms in order, keeping only dup_ funIds. The repeated dup_a call sent nothing, the
        // mixed batch sent dup_b alone, and the rejected dup_c appears once before its accepted
        // resend.
        assertEquals("[[dup_a], [dup_b], [dup_a], [dup_c], [dup_c]]", batches("dup_").toString());
    }

    @Test public void httpClientReportsTheErrorCodesThatAdjustRetryReads() throws Exception {
        // Backlog 1 and never accepting: a connect succeeds, but no answer ever comes.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String url = "http://127.0.0.1:" + silent.getLocalPort();
        List<Socket> queued = new ArrayList<Socket>();
        try {
            // Times out after the 300 ms read timeout that errorOf sets.
            assertEquals(HttpClient.ERROR_READ_TIMEOUT, errorOf(url)); // connected, never answered
            try {
                // Fills the backlog with idle sockets; once it is full, a 200 ms connect times out
                // and ends the loop.
                while (queued.size() < 20) { // until the accept queue is full
                    queued.add(new Socket());
                    queued.get(queued.size() - 1).connect(silent.getLocalSocketAddress(), 200);
                }
            } catch (SocketTimeoutException full) {
                // later connects time out as well
            }
            assertEquals(HttpClient.ERROR_CONNECT_TIMEOUT, errorOf(url));
        } finally {
            for (Socket s : queued) {
                s.close();
            }
            // Once the socket is closed, nothing listens on the port.
            silent.close();
        }
        assertEquals(HttpClient.ERROR_HOST_UNREACHABLE, errorOf(url)); // refused
    }

    @Test public void adjustRetryRaisesTimeoutsAndSwitchesToTheRetryUrl() throws Exception {
        System.setProperty(UploadUrls.RETRY_SERVER_PROPERTY, captureUrl);
        // Built only so its private adjustRetry can be called through reflection.
        EventUploader2.UploadRequest request = new EventUploader2.UploadRequest(ctx, Arrays.asList(record("adjust", 0)));
        Method adjustRetry = EventUploader2.UploadRequest.class.getDeclaredMethod("adjustRetry", int.class);
        adjustRetry.setAccessible(true);
        // None of these five codes picks a retry URL; together they must raise the timeouts to the
        // values asserted below.
        for (int code : new int[] {HttpClient.ERROR_CONNECT_TIMEOUT, HttpClient.ERROR_CONNECT_TIMEOUT,
                HttpClient.ERROR_READ_TIMEOUT, HttpClient.ERROR_OTHER, HttpClient.ERROR_HTTP_STATUS}) {
            adjustRetry.invoke(request, code);
        }
        assertEquals(30000, request.config.connectTimeout);
        assertEquals(20000, request.config.readTimeout);
        assertNull(request.retryUrl);
        adjustRetry.invoke(request, HttpClient.ERROR_HOST_UNREACHABLE);
        // The retry URL is the retry server property followed by UPLOAD_PATH.
        assertEquals(captureUrl + UploadUrls.UPLOAD_PATH, request.retryUrl);
    }

    @Test public void coreUploadsRetryOnTheRetryUrlAndUntilAnAnswer() throws Exception {
        // Binding and then closing leaves a port with nothing listening, so posts to the main URL
        // are refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        System.setProperty(UploadUrls.SERVER_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        System.setProperty(UploadUrls.RETRY_SERVER_PROPERTY, serverUrl);
        // Refused on the main URL, the upload goes on to the retry URL, where the collection
        // server takes it.
        assertTrue(EventUploader2.uploadEvents(Arrays.asList(record("retry_refused", 0)), ctx));
        assertTrue(server.events().toString().contains("\"funId\":\"retry_refused\""));

        System.setProperty(UploadUrls.SERVER_PROPERTY, captureUrl);
        System.clearProperty(UploadUrls.RETRY_SERVER_PROPERTY);
        answer = "busy"; // not JSON: tried five times in all
        assertFalse(EventUploader2.uploadEvents(Arrays.asList(record("retry_busy", 0)), ctx));
        answer = "{\"retCd\":\"1\"}"; // an answer other than 0 ends the tries
        assertFalse(EventUploader2.uploadEvents(Arrays.asList(record("retry_rejected", 0)), ctx));
        assertEquals(5, batches("retry_busy").size());
        assertEquals(1, batches("retry_rejected").size());
    }

    @Test public void recordFilesRollOverAndAreNamedByCreationTimeAndCount() throws Exception {
        CacheConfig config = new CacheConfig();
        // Two records per file. Age and size limits are off, so only the count rolls files over.
        config.maxRecordCount = 2;
        config.maxAgeMillis = 0; // off
        config.maxFileSize = 0; // off
        config.dataDirName = "rules";
        long start = System.currentTimeMillis();
        RecordStore store = new RecordStore(ctx, config);
        assertTrue(store.write("a"));
        // A record with a newline still counts as one record; it reads back with the newline
        // written as a backslash and n.
        assertTrue(store.write("b\nc"));
        for (int i = 2; i <= 40; i++) { // quickly, so several files share a millisecond
            assertTrue(store.write(String.valueOf(i)));
        }
        // 41 records at two per file give 20 full files named with count 2, and record 40 left in
        // the open cache file.
        List<String> names = new ArrayList<String>(Collections.nCopies(20, "-2.tr"));
        names.add("-cache.tr");
        // The names may differ only in the part after the timestamp.
        assertEquals(names, names(store.getDir(), start));
        List<List<String>> lines = lines(store);
        assertEquals(20, lines.size());
        assertEquals("[a, b\\nc]", lines.get(0).toString());
        assertEquals("[38, 39]", lines.get(19).toString());
        // flush turns the cache file into a numbered file holding its single record, hence -1.tr.
        store.flush();
        names.set(20, "-1.tr");
        assertEquals(names, names(store.getDir(), start));
        assertEquals("[40]", lines(store).get(20).toString());

        // A file that could not be created is created again for the next record.
        for (File f : store.getDir().listFiles()) {
            assertTrue(f.delete());
        }
        // With its directory gone, the store cannot create the next file.
        assertTrue(store.getDir().delete());
        // The record that cannot be written is lost, not held back for later.
        assertFalse(store.write("lost"));
        assertTrue(store.getDir().mkdirs());
        assertTrue(store.write("kept"));
        store.flush();
        // Only the record written after the directory came back is there, in one file.
        assertEquals("[[kept]]", lines(store).toString());
    }

    private EventRecord2 record(String funId, long seq) {
        return new EventRecord2(ctx, funId, null, System.currentTimeMillis(), seq, null);
    }

    /** For each form sent to the capture server, its funIds that start with prefix. */
    private static List<List<String>> batches(String prefix) throws Exception {
        List<List<String>> batches = new ArrayList<List<String>>();
        for (Map<String, String> form : forms) {
            List<String> funIds = new ArrayList<String>();
            JSONArray msg = new JSONArray(form.get("msg"));
            for (int i = 0; i < msg.length(); i++) {
                String funId = msg.getJSONObject(i).getString("funId");
                if (funId.startsWith(prefix)) {
                    funIds.add(funId);
                }
            }
            // Forms with no funId of the prefix are left out, so sizes count only the batches that
            // carried them.
            if (!funIds.isEmpty()) {
                batches.add(funIds);
            }
        }
        return batches;
    }

    /**
     * Posts an empty form with 300 ms timeouts, asserts that post returns null and returns the
     * last code onError gave, or 0 if there was none.
     */
    private static int errorOf(String url) {
        final int[] code = {0};
        HttpClient client = new HttpClient(url);
        client.setTimeouts(300, 300);
        client.setListener(new HttpClient.Listener() {
            @Override public void onUploadProgress(int sendBytes, int totalBytes) {
            }

            @Override public void onDownloadProgress(int receiveBytes, int totalBytes) {
            }

            @Override public void onError(int errorCode) {
                code[0] = errorCode;
            }
        });
        assertNull(client.post(new HashMap<String, String>()));
        return code[0];
    }

    /** The file names in creation order, less their timestamp, which must be a time after start. */
    private static List<String> names(File dir, long start) {
        String[] names = dir.list();
        // Sorted by name; each name is then cut at its first '-', leaving a suffix such as -2.tr.
        Arrays.sort(names);
        List<String> rest = new ArrayList<String>();
        for (String name : names) {
            long created = RecordFiles.parseTimestamp(name);
            // The timestamp must not be before start and may be at most a second past now.
            assertTrue(name, created >= start && created < System.currentTimeMillis() + 1000);
            rest.add(name.substring(name.indexOf('-')));
        }
        return rest;
    }

    private static List<List<String>> lines(RecordStore store) {
        List<List<String>> files = new ArrayList<List<String>>();
        for (RecordFile file : store.listRecordFiles()) {
            List<String> lines = new ArrayList<String>();
            for (Iterator<String> it = file.readLines(); it.hasNext(); ) {
                lines.add(it.next());
            }
            files.add(lines);
        }
        return files;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex of the MD5 of the text's UTF-8 bytes, two digits per byte.
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
