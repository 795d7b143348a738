/*
 * Robolectric tests that start the real server plugin on a free local port and talk to it over
 * HttpURLConnection. Each test wraps a set-up activity in an SDK instance and picks a port by
 * briefly opening a ServerSocket on port 0. Start and stop results arrive on the main looper, so
 * the helpers idle that looper while they wait. After each test the server is stopped and the
 * static page callback and common headers are cleared, because all plugin instances share them.
 */
package com.ixlevan.uniplugin.httpserver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpServerPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final HttpServerPlugin plugin = new HttpServerPlugin();
    private int port;

    @Before
    public void setUp() throws IOException {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.mUniSDKInstance = plugin.mWXSDKInstance = new UniModule.SDKInstance(page);
        // Port 0 lets the system pick a free port, and the socket is closed so the server can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        plugin.stopServer();
        // These statics outlive the plugin object, so they are cleared here or the next test would
        // start with them set.
        HttpServerPlugin.requestJSCallback = null;
        HttpServerPlugin.commonResponseHeader = null;
    }

    private JSONObject start() throws InterruptedException {
        JSONObject options = new JSONObject();
        options.put("port", port);
        // The uploads folder does not exist yet; the first upload creates it.
        options.put("uploadFilePath", folder.getRoot() + "/uploads");
        List<Object> results = new ArrayList<>();
        plugin.startServer(options, results::add);
        // The start result comes through a callback on the main looper, so the looper is idled
        // until it arrives.
        idleUntil(() -> !results.isEmpty());
        return (JSONObject) results.get(0);
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s; on timeout it returns quietly and the caller's
        // later checks fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private HttpURLConnection send(String method, String path, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            // Output must be enabled before getOutputStream, and the request goes out when the
            // response code or a stream is read.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.getOutputStream().write(body.getBytes());
        }
        return connection;
    }

    private static JSONObject reply(HttpURLConnection connection) throws IOException {
        // For a status of 400 or more, getInputStream throws, so the JSON error body is read from
        // the error stream.
        return JSON.parseObject(new String((connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes()));
    }

    @Test
    public void startServerCallsBackWithItsPortOrCodeOneWhenThePortIsTaken() throws Exception {
        JSONObject started = start();
        assertEquals(0, started.getIntValue("code"));
        assertEquals(port, started.getIntValue("port"));
        // This socket stays open on a fresh port, so starting the server there must fail with code
        // 1.
        try (ServerSocket taken = new ServerSocket(0)) {
            port = taken.getLocalPort();
            assertEquals(1, start().getIntValue("code"));
        }
    }

    @Test
    public void isRuningFollowsStartAndStop() throws Exception {
        assertEquals(false, plugin.isRuning().get("isRuning"));
        start();
        assertEquals(true, plugin.isRuning().get("isRuning"));
        plugin.stopServer();
        // Stopping finishes on the main looper, so the test waits until isRuning turns false.
        idleUntil(() -> !(Boolean) plugin.isRuning().get("isRuning"));
        assertEquals(false, plugin.isRuning().get("isRuning"));
    }

    @Test
    public void thePageAnswersGetAndPutWithTheCommonHeaders() throws Exception {
        plugin.setCommonResponseHeader(JSON.parseObject("{\"X-App\":\"qdqy\"}"));
        plugin.setRequestCallback(request -> {
            JSONObject answer = new JSONObject();
            answer.put("echo", request);
            plugin.setResponse(answer);
        });
        start();
        // The query string name=a reaches the page as params.name.
        HttpURLConnection get = send("GET", "/api/get?name=a", null, null);
        JSONObject echo = reply(get).getJSONObject("echo");
        assertEquals("qdqy", get.getHeaderField("X-App"));
        assertEquals("GET", echo.getString("method"));
        assertEquals("a", echo.getJSONObject("params").getString("name"));
        // PUT allows a body, so the page sees "hi" as body.
        echo = reply(send("PUT", "/api/allMethod", "text/plain", "hi")).getJSONObject("echo");
        assertEquals("PUT", echo.getString("method"));
        assertEquals("hi", echo.getString("body"));
    }

    @Test
    public void unlistedMethodsAndAMissingPageCallbackGetErrors() throws Exception {
        start();
        // /api/get takes only GET, so a POST gets 405.
        assertEquals(405, send("POST", "/api/get", "text/plain", "x").getResponseCode());
        HttpURLConnection get = send("GET", "/api/allMethod", null, null);
        // No page callback is set in this test, so the request ends with 500 and that message.
        assertEquals(500, get.getResponseCode());
        assertEquals("no request callback", reply(get).getString("msg"));
    }

    @Test
    public void uploadsLandUnderUploadFilePath() throws Exception {
        start();
        // A hand-built multipart body with boundary b and one file part named a.txt whose content
        // is hello.
        String multipart = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nhello\r\n--b--\r\n";
        JSONObject reply = reply(send("POST", "/file/upload", "multipart/form-data; boundary=b", multipart));
        File saved = new File(folder.getRoot(), "uploads/a.txt");
        // The reply lists the saved path, which is uploadFilePath joined with the part's file
        // name.
        assertEquals(saved.getPath(), reply.getJSONArray("files").getString(0));
        assertEquals("hello", Files.readString(saved.toPath()));
        // A text/plain body is not multipart, so no file is saved and the answer is 400.
        assertEquals(400, send("POST", "/file/upload", "text/plain", "x").getResponseCode());
    }

    @Test
    public void logWritesAnErrorLine() {
        plugin.log(JSON.parseObject("{\"msg\":\"from the page\"}"));
        // The page's msg is written at error level under the tag HttpServerPlugin.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("HttpServerPlugin").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("from the page", item.msg);
    }

    @Test
    public void staticWebPathTypeMapsWwwUnderTheAppsFiles() {
        // The activity is only built, not set up, which is enough to serve as the context for
        // getFilePath.
        Activity page = Robolectric.buildActivity(Activity.class).get();
        // The _www type maps the id A1 to its www folder under files/apps in the app's data
        // directory.
        assertEquals("/data/data/com.ixlaren.qdqy/files/apps/A1/www", StaticWebPathType.getWithType("_www").getFilePath(page, "A1"));
        // An unknown type name gives null.
        assertNull(StaticWebPathType.getWithType("_other"));
    }
}
