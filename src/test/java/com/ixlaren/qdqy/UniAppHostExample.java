/*
 * Runs as a Robolectric test but works as a manual demo of both modules. It starts the HTTP server
 * plugin with an echoing page callback on the port property, default 8080, and keeps the main
 * looper served for the seconds property, default 60, so the server can be tried from outside. It
 * then logs and stops the server, runs one purchase of the productId property that is consumed
 * when it completes, and starts WXEntryActivity through an explicit intent. Results are only
 * printed; nothing is asserted.
 */
package com.ixlaren.qdqy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.ixlaren.googlepay.MainModule;
import com.ixlaren.qdqy.wxapi.WXEntryActivity;
import com.ixlevan.uniplugin.httpserver.HttpServerPlugin;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the uni-app runtime's part for both modules, and WeChat's for WXEntryActivity (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's Log output to the console, so the plugin's log lines show up while
        // it runs.
        ShadowLog.stream = System.out;
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UniModule.SDKInstance instance = new UniModule.SDKInstance(page);

        HttpServerPlugin httpServer = new HttpServerPlugin();
        httpServer.mUniSDKInstance = httpServer.mWXSDKInstance = instance;
        httpServer.setCommonResponseHeader(JSONObject.parseObject("{\"Access-Control-Allow-Origin\":\"*\"}"));
        httpServer.setRequestCallback(request -> {
            System.out.println("request: " + request);
            JSONObject answer = new JSONObject();
            answer.put("echo", request);
            // Each request is echoed back through setResponse, the value the controller waits for.
            httpServer.setResponse(answer);
        });
        JSONObject options = new JSONObject();
        options.put("port", Integer.getInteger("port", 8080));
        options.put("uploadFilePath", System.getProperty("uploadDir", "/tmp/uploads"));
        httpServer.startServer(options, result -> System.out.println("startServer: " + result));
        idleFor(1000L * Integer.getInteger("seconds", 60));
        httpServer.log(JSONObject.parseObject("{\"msg\":\"page log\"}"));
        System.out.println("isRuning: " + httpServer.isRuning());
        httpServer.stopServer();
        // Gives the stop time to finish on the main looper before isRuning is printed again.
        idleFor(4000);
        System.out.println("isRuning: " + httpServer.isRuning());

        MainModule pay = new MainModule();
        pay.mUniSDKInstance = pay.mWXSDKInstance = instance;
        pay.purchase(System.getProperty("productId", "coins_100"), result -> {
            System.out.println("purchase: " + result);
            // Code 1 marks a completed purchase, whose token is then consumed.
            if (((JSONObject) result).getIntValue("code") == 1) {
                pay.consume(((JSONObject) result).getString("purchaseToken"));
            }
        });

        Intent wechat = new Intent().setClassName(BuildConfig.APPLICATION_ID, WXEntryActivity.class.getName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, wechat).setup().get();
        System.out.println("WXEntryActivity started and closed: " + entry.isFinishing());
    }

    /** Serves the main looper, where AndServer posts its listener calls. */
    private static void idleFor(long millis) throws InterruptedException {
        // Idles the main looper every 20 ms until the deadline passes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
