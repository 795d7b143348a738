/*
 * Saves every file part of a multipart request under HttpServerPlugin.uploadFilePath, keeping each
 * part's own file name. It answers with code 0 and the saved paths, and adds the page's common
 * headers first.
 */
package com.ixlevan.uniplugin.httpserver.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixlevan.uniplugin.httpserver.HttpServerPlugin;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.multipart.MultipartFile;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 上传的文件存到 uploadFilePath 下
 */
public class FileController {

    public String upload(HttpRequest request, HttpResponse response) throws IOException {
        ApiController.setCommonResponseHeader(response);
        JSONArray files = new JSONArray();
        if (request instanceof MultipartRequest) {
            for (List<MultipartFile> parts : ((MultipartRequest) request).getMultiFileMap().values()) {
                for (MultipartFile part : parts) {
                    File file = new File(HttpServerPlugin.uploadFilePath, part.getFilename());
                    // Creates the upload folder, and any folder named in the file name, on the
                    // first upload.
                    file.getParentFile().mkdirs();
                    // A second part with the same file name writes to the same path.
                    part.transferTo(file);
                    files.add(file.getPath());
                }
            }
        }
        // A request that is not multipart, such as a text/plain POST, or one with no file parts
        // gives 400 and code 1.
        if (files.isEmpty()) {
            return ApiController.error(response, HttpResponse.SC_BAD_REQUEST, "no file");
        }
        JSONObject jo = new JSONObject();
        jo.put("code", 0);
        jo.put("files", files);
        return jo.toJSONString();
    }
}
