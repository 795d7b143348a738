// Stand-in for DCloud's uni-app SDK (not served here): the base of a native module; the host sets both instance fields.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniModule {
    public SDKInstance mUniSDKInstance;
    public SDKInstance mWXSDKInstance;

    public String getModuleName() {
        return getClass().getSimpleName();
    }

    public static class SDKInstance {
        private final Context context;

        public SDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
