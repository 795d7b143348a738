/*
 * AndServer calls onRegister when it loads its registrations, and this adds one adapter for the
 * API controller and one for the file upload controller to the Register, so both sets of routes
 * are served. The context and group arguments are not used.
 */
package com.ixlevan.uniplugin.httpserver.andserver.processor.generator;

import android.content.Context;

import com.ixlevan.uniplugin.httpserver.controller.ApiControllerAdapter;
import com.ixlevan.uniplugin.httpserver.controller.FileControllerAdapter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

/**
 * AndServer finds this class through the asset com.ixlevan.uniplugin.httpserver.andserver.
 */
public final class AdapterRegister implements OnRegister {
    @Override
    public void onRegister(Context context, String group, Register register) {
        register.addAdapter(new ApiControllerAdapter());
        register.addAdapter(new FileControllerAdapter());
    }
}
