/*
 * Registers two HTTP routes for one shared ApiController. Each route is a Mapping of path rules,
 * allowed methods and a UTF-8 JSON response type, paired with a handler that wraps that
 * controller. The constructor fills the route map once, and the AndServer framework reads the
 * routes through getMappingMap and the controller through getHost.
 */
package com.ixlevan.uniplugin.httpserver.controller;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Mime;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

/**
* The adapter for class {@link ApiController}.
*/
public final class ApiControllerAdapter extends MappingAdapter {
    /**
     * The one controller instance is passed to both handlers, so both routes share any state it
     * keeps.
     */
    private ApiController mHost;
    private Map<Mapping, RequestHandler> mMappingMap;

    public ApiControllerAdapter() {
        this.mHost = new ApiController();
        // LinkedHashMap keeps the routes in the order they are put below: allMethod first, then
        // get.
        this.mMappingMap = new LinkedHashMap<>();

        {
            Mapping mapping = new Mapping();
            {
                Path path = new Path();
                // Listing both the bare and trailing-slash forms lets /api/allMethod and
                // /api/allMethod/ reach the same handler.
                path.addRule("/api/allMethod");
                path.addRule("/api/allMethod/");
                mapping.setPath(path);
            }
            {
                Method method = new Method();
                // POST, GET and PUT all go to one handler; no other method is listed for this
                // path.
                method.addRule("POST");
                method.addRule("GET");
                method.addRule("PUT");
                mapping.setMethod(method);
            }
            {
                Mime mime = new Mime();
                mime.addRule("application/json;charset=UTF-8");
                mapping.setProduce(mime);
            }
            // The Addition is created with no settings.
            Addition addition = new Addition();

            mMappingMap.put(mapping, new ApiControllerAllMethodHandler(this.mHost, mapping, addition, null));
        }

        {
            Mapping mapping = new Mapping();
            {
                Path path = new Path();
                path.addRule("/api/get/");
                path.addRule("/api/get");
                mapping.setPath(path);
            }
            {
                Method method = new Method();
                // GET is the only method listed for /api/get.
                method.addRule("GET");
                mapping.setMethod(method);
            }
            {
                Mime mime = new Mime();
                mime.addRule("application/json;charset=UTF-8");
                mapping.setProduce(mime);
            }
            Addition addition = new Addition();

            mMappingMap.put(mapping, new ApiControllerGetHandler(this.mHost, mapping, addition, null));
        }
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    @Override
    protected ApiController getHost() {
        return mHost;
    }
}
