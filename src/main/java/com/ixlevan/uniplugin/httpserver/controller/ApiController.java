/*
 * Turns an HTTP request into JSON with method, path, params, headers and, when the method allows
 * one, the body. It hands that JSON to the page's callback, then polls the static
 * HttpServerPlugin.response until the page sets it or ten seconds pass. Both routes lead into one
 * synchronized method, so calls on the same controller are answered one at a time and a slow page
 * holds up the requests behind it. The static helpers are also used by the file controller: one
 * adds the page's common headers, the other builds the code-1 error body.
 */
package com.ixlevan.uniplugin.httpserver.controller;

import com.alibaba.fastjson.JSONObject;
import com.ixlevan.uniplugin.httpserver.HttpServerPlugin;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.RequestBody;

import java.io.IOException;
import java.util.Map;

/**
 * 把请求交给页面, 页面用 setResponse 给出的 JSON 即为应答
 */
public class ApiController {
    private static final long RESPONSE_TIMEOUT_MS = 10000; // 与服务的超时相同

    public String allMethod(HttpRequest request, HttpResponse response) throws IOException, InterruptedException {
        return requestPage(request, response);
    }

    public String get(HttpRequest request, HttpResponse response) throws IOException, InterruptedException {
        return requestPage(request, response);
    }

    // 一次只处理一个请求
    private synchronized String requestPage(HttpRequest request, HttpResponse response) throws IOException, InterruptedException {
        setCommonResponseHeader(response);
        // Without a page callback nothing can answer, so the request ends at once with 500.
        if (HttpServerPlugin.requestJSCallback == null) {
            return error(response, HttpResponse.SC_INTERNAL_SERVER_ERROR, "no request callback");
        }
        JSONObject jo = new JSONObject();
        jo.put("method", request.getMethod().value());
        jo.put("path", request.getPath());
        JSONObject params = new JSONObject();
        for (String name : request.getParameterNames()) {
            params.put(name, request.getParameter(name));
        }
        jo.put("params", params);
        JSONObject headers = new JSONObject();
        for (String name : request.getHeaderNames()) {
            headers.put(name, request.getHeader(name));
        }
        jo.put("headers", headers);
        // A body is read only for methods that allow one, so a GET reply never carries a body key.
        RequestBody body = request.getMethod().allowBody() ? request.getBody() : null;
        if (body != null) {
            jo.put("body", body.string());
        }
        // Cleared before the callback runs, so an answer left over from the previous request is
        // not returned for this one.
        HttpServerPlugin.response = null;
        // Keep-alive lets the same page callback fire again for later requests.
        HttpServerPlugin.requestJSCallback.invokeAndKeepAlive(jo);
        long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS;
        // Polls every 10 ms, about 1000 times at most; if setResponse never comes, the loop stops
        // after 10 s and the request gets 500.
        while (HttpServerPlugin.response == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        JSONObject answer = HttpServerPlugin.response;
        return answer == null ? error(response, HttpResponse.SC_INTERNAL_SERVER_ERROR, "no response in time") : answer.toJSONString();
    }

    static void setCommonResponseHeader(HttpResponse response) {
        if (HttpServerPlugin.commonResponseHeader != null) {
            for (Map.Entry<String, Object> header : HttpServerPlugin.commonResponseHeader.entrySet()) {
                // Values pass through String.valueOf, so a number such as 1 is sent as the header
                // text "1".
                response.setHeader(header.getKey(), String.valueOf(header.getValue()));
            }
        }
    }

    static String error(HttpResponse response, int status, String msg) {
        response.setStatus(status);
        JSONObject jo = new JSONObject();
        jo.put("code", 1);
        jo.put("msg", msg);
        return jo.toJSONString();
    }
}
