/*
 * Checks that WXEntryActivity is exported under the app's package and its fixed class name, so
 * another app can start it by ComponentName, and that it is already finishing once it has been set
 * up.
 */
package com.ixlaren.qdqy.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void weChatStartsItByName() throws Exception {
        ComponentName name = new ComponentName("com.ixlaren.qdqy", "com.ixlaren.qdqy.wxapi.WXEntryActivity");
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0).exported);
        Intent intent = new Intent().setComponent(name);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
    }
}
