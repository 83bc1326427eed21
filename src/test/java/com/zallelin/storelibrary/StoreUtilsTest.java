/*
 * Tests StoreUtils and BillingDataSource by playing the Play Store's part. Each test calls the
 * data source's listener methods directly with made-up results, SKU details for gold only, and
 * purchases signed with a fresh RSA key whose public half StoreUtils receives. The test class is
 * also the purchase-finished listener. Every callback, including each Credited good's credit,
 * appends to one log string, so a single assertion checks which callbacks ran and in what order.
 */
package com.zallelin.storelibrary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.security.*;
import java.util.*;

// No Play Store runs here: the tests give its answers to BillingDataSource.
@RunWith(RobolectricTestRunner.class)
public class StoreUtilsTest implements StoreUtils.PurchaseFinishedListener {
    /**
     * Response code 0 is OK in Play Billing.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();
    /**
     * Only signatures made with this pair's private key pass the data source's check.
     */
    private final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    private String log = "";
    private final Goods gold = new Credited("gold");
    private final Goods gem = new Credited("gem");
    private final StoreUtils storeUtils = new StoreUtils(Base64.encodeToString(keys.getPublic().getEncoded(), 0),
            gold, gem);

    /**
     * Declared only so the key-pair field initialiser can throw its checked exception.
     */
    public StoreUtilsTest() throws Exception {
    }

    class Credited extends Goods {
        Credited(String sku) {
            super(sku);
        }

        @Override
        public void onPurchaseSuccess(Purchase purchase) {
            log += sku + ";";
        }
    }

    @Override
    public void onPurchaseSuccess() {
        log += "success;";
    }

    @Override
    public void onPurchaseFail(String errorMessage) {
        log += "fail;";
    }

    @After
    public void reset() {
        storeUtils.onDestroy();
        // The consume-start listener is static, so it is cleared to keep it out of the next test.
        StoreUtils.setInAppBillingStartConsumeListener(null);
    }

    private static BillingDataSource store() {
        // The data source must already exist; with no instance, these nulls would build one and
        // throw.
        return BillingDataSource.getInstance(null, null, null, null, null);
    }

    // set up, with SKU details for gold only
    private void create() throws Exception {
        storeUtils.onCreate(Robolectric.buildActivity(Activity.class).get());
        // Makes setup complete; gold's code becomes 0 once its details arrive below.
        store().onBillingSetupFinished(OK);
        store().onSkuDetailsResponse(OK, Arrays.asList(
                new SkuDetails("{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"$1\"}")));
    }

    // a purchase whose token is its first SKU, signed by Play or not
    private List<Purchase> purchase(boolean signed, String... skus) throws Exception {
        // Using the first SKU as the token lets tests name a consume by SKU.
        String json = new org.json.JSONObject().put("productIds", new org.json.JSONArray(skus))
                .put("purchaseToken", skus[0]).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        // An unsigned purchase signs empty bytes, so its signature is well formed but does not
        // match the JSON.
        signature.update(signed ? json.getBytes("UTF-8") : new byte[0]);
        return Arrays.asList(new Purchase(json, Base64.encodeToString(signature.sign(), 0)));
    }

    @Test
    public void setUpReadinessCodesAndPrice() throws Exception {
        storeUtils.onCreate(Robolectric.buildActivity(Activity.class).get());
        assertEquals(3, storeUtils.getBillingReportCode(gold));
        store().onBillingServiceDisconnected();
        assertEquals(10001, storeUtils.getBillingReportCode(gold));
        create();
        // With setup complete, gem still has no details, which StoreUtils reports as 10003.
        assertEquals(10003, storeUtils.getBillingReportCode(gem));
        assertEquals(0, storeUtils.getBillingReportCode(gold));
        assertEquals("$1", storeUtils.getPrice(gold));
    }

    @Test
    public void buyShowsWhyItCannotStartElseTellsTheListenersWhichMayConsumeLater() throws Exception {
        create();
        storeUtils.buy(gem);
        assertEquals("Not support, sorry! code=10003", ShadowToast.getTextOfLatestToast());
        StoreUtils.setPurchaseFinishedListener(this);
        StoreUtils.setInAppBillingStartConsumeListener(purchase -> log += "start;");
        // Once the looper runs, the listener has logged fail. The signed update then gives success
        // and, with gold auto-consumed, start. The OK consume credits gold last.
        storeUtils.buy(gold, "account", "profile");
        ShadowLooper.idleMainLooper();
        store().onPurchasesUpdated(OK, purchase(true, "gold"));
        storeUtils.consumePurchase(purchase(true, "gold").get(0));
        store().onConsumeResponse(OK, "gold");
        assertEquals("fail;success;start;gold;", log);
    }

    @Test
    public void signedPurchaseIsConsumedOnceCreditingEachGoods() throws Exception {
        create();
        // Unsigned, so gem is neither held nor credited.
        store().onPurchasesUpdated(OK, purchase(false, "gem"));
        store().onPurchasesUpdated(OK, purchase(true, "gold", "gem"));
        // The held gold purchase blocks buying gold again, which StoreUtils reports as 10002.
        assertEquals(10002, storeUtils.getBillingReportCode(gold));
        // No purchase is held under token gem, so nothing is credited.
        store().onConsumeResponse(OK, "gem");
        store().onConsumeResponse(OK, "gold");
        // The token is already removed, so each good of that purchase is credited once.
        store().onConsumeResponse(OK, "gold");
        assertEquals("gold;gem;", log);
    }

    @Test
    public void resumeTakesPurchasesMadeMeanwhile() throws Exception {
        create();
        storeUtils.onResume();
        // Stands for a purchase made while the app was away, returned by the resume query.
        store().onQueryPurchasesResponse(OK, purchase(true, "gem"));
        store().onConsumeResponse(OK, "gem");
        assertEquals("gem;", log);
    }

    @Test
    public void destroyDropsTheDataSource() throws Exception {
        create();
        // After this, codes and prices fall back to 10004 and an empty string until the next
        // onCreate builds a new data source.
        storeUtils.onDestroy();
        assertEquals(10004, storeUtils.getBillingReportCode(gold));
        assertEquals("", storeUtils.getPrice(gold));
        storeUtils.onCreate(Robolectric.buildActivity(Activity.class).get());
        assertEquals(3, storeUtils.getBillingReportCode(gold));
    }
}
