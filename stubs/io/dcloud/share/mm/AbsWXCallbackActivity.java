// Stand-in for DCloud's uni-app SDK (not served here): WeChat's callback activity; handling the result is the host's part, so it only closes.
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
