package com.zallelin.storelibrary;

import com.android.billingclient.api.Purchase;

public abstract class Goods {
    String sku;

    public Goods(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    // the purchase holding this SKU is consumed: the app credits it
    public abstract void onPurchaseSuccess(Purchase purchase);
}
