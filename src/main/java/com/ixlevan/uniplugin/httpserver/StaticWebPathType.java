/*
 * Names the kinds of web root a path can be based on, each matched by an underscore-prefixed type
 * string. `getWithType` resolves a type string to its constant, and `getFilePath` turns a constant
 * into a directory built from the app's process name and an app id. Static and Absolute resolve to
 * an empty string.
 */
package com.ixlevan.uniplugin.httpserver;

import android.content.Context;

public enum StaticWebPathType {

    Static("_static", ""),
    WWW("_www", ""),
    DOC("_doc", ""),
    Downloads("_downloads", ""),
    Documents("_documents", ""),
    Absolute("_absolute", "");

    private String type;
    private String desc;

    private StaticWebPathType(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    /**
     * Changes the shared enum constant for the whole process, so getWithType afterwards matches
     * the new string instead of the old one.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }


    /**
     * @param type _static|_www|_doc|_downloads|_documents|_absolute
     */
    public static StaticWebPathType getWithType(String type) {
        StaticWebPathType[] types = StaticWebPathType.values();
        for (int i = 0; i < types.length; i++) {
            // Exact, case-sensitive match; an unknown or null type falls through and returns null.
            if (types[i].getType().equals(type)) {
                return types[i];
            }
        }
        return null;
    }

    /**
     * 根据 StaticWebPathType 获取对应的实际文件夹
     */
    public String getFilePath(Context context, String appid) {
        // The process name is used as the package part of every path below.
        String packageName = AppUtils.getAppProcessName(context);
        String result = "";
        switch (this) {
            // Static and Absolute keep the empty result, leaving callers to handle those bases
            // themselves.
            case Static:
                break;
            case WWW:
                // Example: process "com.example.app" with appid "A1" gives
                // "/data/data/com.example.app/files/apps/A1/www".
                result = "/data/data/" + packageName + "/files/apps/" + appid + "/www";
                break;
            case DOC:
                result = "/data/data/" + packageName + "/files/apps/" + appid + "/doc";
                break;
            case Downloads:
                // Downloads and Documents ignore appid and point into the app's external storage
                // folder.
                result = "/sdcard/Android/data/" + packageName + "/downloads";
                break;
            case Documents:
                result = "/sdcard/Android/data/" + packageName + "/documents";
                break;
            case Absolute:
                break;
        }
        return result;
    }
}
