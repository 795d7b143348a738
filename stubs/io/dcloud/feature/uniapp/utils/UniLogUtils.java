// Stand-in for DCloud's uni-app SDK (not served here): the runtime's log.
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
