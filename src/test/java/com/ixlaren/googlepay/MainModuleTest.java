/*
 * Robolectric tests of MainModule's purchase and consume against the billing stub. Each purchase
 * collects its callbacks into a list and must produce exactly one JSON result.
 */
package com.ixlaren.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainModuleTest {
    private final MainModule module = new MainModule();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // Both SDK instance fields get the same instance, built around a set-up Robolectric
        // activity.
        module.mUniSDKInstance = module.mWXSDKInstance = new UniModule.SDKInstance(page);
    }

    @After
    public void tearDown() {
        // paid is static in the billing stub, so it is reset here; otherwise a paid test would
        // carry over into the next one.
        BillingClient.setPaid(false);
    }

    private JSONObject purchase(String productId) {
        results.clear();
        module.purchase(productId, results::add);
        // The stub calls its listeners synchronously, so the single result must already be there
        // when purchase returns.
        assertEquals(1, results.size());
        return (JSONObject) results.get(0);
    }

    @Test
    public void anUnpaidPurchaseIsCanceled() {
        assertEquals("{\"msg\":\"user canceled\",\"code\":0}", purchase("coins_100").toJSONString());
        assertTrue(module.isSupport("token"));
    }

    @Test
    public void anEmptyProductIdIsRefused() {
        assertEquals("need valid productId.", purchase("").getString("msg"));
    }

    @Test
    public void aPaidPurchaseIsHandedBackUntilConsumed() {
        BillingClient.setPaid(true);
        JSONObject bought = purchase("coins_100");
        assertEquals(1, bought.getIntValue("code"));
        assertEquals("coins_100", bought.getString("productId"));
        String token = bought.getString("purchaseToken");
        module.consume(token);
        // consume removes the purchase from the stub's list, so the next paid purchase must come
        // back with a new random token.
        assertNotEquals(token, purchase("coins_100").getString("purchaseToken"));
    }
}
