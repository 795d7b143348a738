/*
 * Runs an embedded AndServer web server for uni-app JavaScript and shares settings through public
 * static fields: upload path, common response headers, a request callback and the current
 * response. `startServer` saves the options in AppMgr, shuts down any existing server, builds a
 * new one on the requested port and starts it. The outcome is reported through the JS callback,
 * code 0 with ip and port when the server starts or code 1 with a message on an exception, the
 * reverse of the code meanings in the billing module. `isRuning` and `stopServer` act on the one
 * server instance held by this module.
 */
package com.ixlevan.uniplugin.httpserver;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.NetworkUtils;
import com.ixlevan.uniplugin.httpserver.util.NetUtils;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpServerPlugin extends UniModule {
    private Server mServer;

    /**
     * Static so it can be read without a module instance; replaced by each startServer call, null
     * if the options lack it.
     */
    public static String uploadFilePath;

    private String tag = "HttpServerPlugin";

    /**
     * Volatile so a response set from a JS thread is visible to other threads that read it.
     */
    public static volatile JSONObject response;

    public static UniJSCallback requestJSCallback;
    public static JSONObject commonResponseHeader;

    /**
     * Runs off the UI thread; the object is stored as-is and shared process-wide.
     */
    @UniJSMethod(uiThread = false)
    public void setCommonResponseHeader(JSONObject jo) {
        commonResponseHeader = jo;
    }

    @UniJSMethod(uiThread = false)
    public void setRequestCallback(UniJSCallback requestJSCallback) {
        this.requestJSCallback = requestJSCallback;
    }

    @UniJSMethod(uiThread = false)
    public void setResponse(JSONObject response) {
        this.response = response;
    }


    /**
     * A missing "port" key gives 0, since fastjson's getIntValue returns 0 for absent values.
     */
    @UniJSMethod
    public void startServer(JSONObject jo, final UniJSCallback jsCallback) {
        AppMgr.startServerOptions = jo;
        int port = jo.getIntValue("port");
        // A running server is shut down and dropped before building a new one, so at most one
        // server is held by this module and its port is released first.
        if(mServer!=null){
            if(mServer.isRunning()){
                mServer.shutdown();
            }
            mServer = null;
        }
        uploadFilePath = jo.getString("uploadFilePath");
        // Each request connection gets a 10-second timeout.
        mServer = AndServer.webServer(mWXSDKInstance.getContext())
                .port(port)
                .timeout(10, TimeUnit.SECONDS)
                .listener(new Server.ServerListener() {
                    @Override
                    public void onStarted() {
                        JSONObject params = new JSONObject();
                        NetworkUtils.getIPAddress(true);
                        InetAddress hostIP = NetUtils.getLocalIPAddress();
                        if (hostIP != null) {
                            // The ip and port keys are added only when a local address is found,
                            // but code 0 is sent either way, so callers must check for ip.
                            UniLogUtils.e(tag, this + "web服务已启动:" + hostIP.getHostAddress() + ":" + port);
                            params.put("ip", hostIP.getHostAddress());
                            params.put("port", port);
                        } else {
                            Log.e(tag, this + "web服务已启动, 无法识别到IP:" + port);
                        }
                        params.put("code", 0);
                        if (jsCallback != null) {
                            jsCallback.invoke(params);
                        }
                    }

                    @Override
                    public void onStopped() {
                        Log.e(tag, this + "web服务已关闭" + ":");
                    }

                    @Override
                    public void onException(Exception e) {
                        Log.e(tag, "web服务发生异常:" + e.getLocalizedMessage());
                        JSONObject params = new JSONObject();
                        // Exceptions are reported with code 1, while success uses code 0.
                        params.put("code", 1);
                        params.put("msg", e.getMessage());
                        if (jsCallback != null) {
                            jsCallback.invoke(params);
                        }
                    }
                })
                .build();
        // The outcome is not returned here; it arrives through the listener's onStarted or
        // onException.
        if (!mServer.isRunning()) {
            mServer.startup();
        }
    }

    /**
     * Returns a map with the single key isRuning, false when no server has been built.
     */
    @UniJSMethod(uiThread = false)
    public Map isRuning() {
        boolean isRuning = false;
        if (mServer != null) {
            isRuning = mServer.isRunning();
        }

        Map map = new HashMap();
        map.put("isRuning", isRuning);
        return map;
    }

    /**
     * The server reference is kept after shutdown, so isRuning then reports the stopped server's
     * state.
     */
    @UniJSMethod
    public void stopServer( ) {
        if(mServer!=null){
            mServer.shutdown();
        }
    }

    /**
     * Logs at error level so JavaScript messages show up alongside this module's own error-level
     * server logs.
     */
    @UniJSMethod
    public void log(JSONObject jo ) {
        String msg = jo.getString("msg");
        Log.e(tag, msg);
    }
}
