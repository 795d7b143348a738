/*
 * Registers one POST route, /file/upload with or without a trailing slash, that produces UTF-8
 * JSON. The route is served by a handler wrapping the one FileController built here. The
 * constructor fills the route map once, and the framework later reads it through getMappingMap and
 * the controller through getHost.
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
* The adapter for class {@link FileController}.
*/
public final class FileControllerAdapter extends MappingAdapter {
    /**
     * Created once per adapter and handed to the upload handler.
     */
    private FileController mHost;
    private Map<Mapping, RequestHandler> mMappingMap;

    public FileControllerAdapter() {
        this.mHost = new FileController();
        this.mMappingMap = new LinkedHashMap<>();

        {
            Mapping mapping = new Mapping();
            {
                Path path = new Path();
                path.addRule("/file/upload/");
                path.addRule("/file/upload");
                mapping.setPath(path);
            }
            {
                Method method = new Method();
                // POST is the only method listed, so GET or PUT requests to this path are not
                // accepted by this mapping.
                method.addRule("POST");
                mapping.setMethod(method);
            }
            {
                Mime mime = new Mime();
                mime.addRule("application/json;charset=UTF-8");
                mapping.setProduce(mime);
            }
            Addition addition = new Addition();

            mMappingMap.put(mapping, new FileControllerUploadHandler(this.mHost, mapping, addition, null));
        }
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        // Returns the map itself, not a copy, so the framework sees exactly the entries put in the
        // constructor.
        return mMappingMap;
    }

    @Override
    protected FileController getHost() {
        return mHost;
    }
}
