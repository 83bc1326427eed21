/*
 * Prints, without asserting, what StoreUtils reports when no Play Store answers. It shows each
 * good's report code and price after onCreate, the toast that buy shows, and the code after
 * onDestroy. Coins credits nothing because no purchase can complete here.
 */
package com.zallelin.storelibrary;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

// An activity's use of the store library with two goods; no Play Store runs here.
@RunWith(RobolectricTestRunner.class)
public class StoreUtilsExample {
    static class Coins extends Goods {
        Coins(String sku) {
            super(sku);
        }

        @Override
        public void onPurchaseSuccess(Purchase purchase) {
        }
    }

    @Test
    public void run() {
        Goods[] goods = {new Coins("coins_100"), new Coins("coins_500")};
        StoreUtils storeUtils = new StoreUtils("YOUR_BASE64_ENCODED_PUBLIC_KEY", goods);
        // Robolectric's get() gives the activity without running its lifecycle.
        storeUtils.onCreate(Robolectric.buildActivity(Activity.class).get());
        for (Goods each : goods) {
            System.out.println(each.getSku() + ": code " + storeUtils.getBillingReportCode(each)
                    + ", price \"" + storeUtils.getPrice(each) + "\"");
        }
        storeUtils.buy(goods[0]);
        System.out.println("buy shows: " + ShadowToast.getTextOfLatestToast());
        // StoreUtilsTest expects 10004 from getBillingReportCode after this.
        storeUtils.onDestroy();
        System.out.println("after onDestroy: code " + storeUtils.getBillingReportCode(goods[0]));
    }
}
