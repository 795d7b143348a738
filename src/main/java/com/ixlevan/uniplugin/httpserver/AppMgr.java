/*
 * Holds one static JSON object that any code in the process can read or replace.
 */
package com.ixlevan.uniplugin.httpserver;

import com.alibaba.fastjson.JSONObject;

public class AppMgr {
    public static JSONObject startServerOptions;
}
