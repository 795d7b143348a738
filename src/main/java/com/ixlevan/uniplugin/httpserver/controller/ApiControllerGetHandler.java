/*
 * Connects AndServer's dispatch to ApiController.get: onHandle hands over the request and response
 * untouched and wraps the returned JSON string in an ObjectView. The mapping, addition and
 * cross-origin data go straight to MappingHandler.
 */
package com.ixlevan.uniplugin.httpserver.controller;

import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

public final class ApiControllerGetHandler extends MappingHandler {
    private ApiController mHost;

    public ApiControllerGetHandler(ApiController host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        super(host, mapping, addition, crossOrigin);
        this.mHost = host;
    }

    @Override
    public View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Object o = mHost.get(request, response);
        // With true, the string is sent as the body of the reply.
        return new ObjectView(true, o);
    }
}
