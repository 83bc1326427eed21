/*
 * Wraps a BillingDataSource so an activity can buy and consume a fixed set of Goods. onCreate must
 * run first: it builds the data source from the goods' SKUs and registers the three callbacks
 * below. The static listeners are shared by every instance: buy results go to
 * purchaseFinishedListener, and consumption is routed through inAppBillingStartConsumeListener
 * when one is set. onResume and onDestroy forward the activity lifecycle; after onDestroy the
 * instance acts as if it had never been set up.
 */
package com.zallelin.storelibrary;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public class StoreUtils {
    /**
     * Static, so one listener set here applies to all StoreUtils instances at once.
     */
    static InAppBillingStartConsumeListener inAppBillingStartConsumeListener;
    static PurchaseFinishedListener purchaseFinishedListener;

    private static final String TAG = "StoreUtils";
    int SERVICE_TIMEOUT = -3;
    int FEATURE_NOT_SUPPORTED = -2;
    int SERVICE_DISCONNECTED = -1;

    int OK = 0;
    int USER_CANCELED = 1;
    int SERVICE_UNAVAILABLE = 2;
    int BILLING_UNAVAILABLE = 3;
    int ITEM_UNAVAILABLE = 4;
    int DEVELOPER_ERROR = 5;
    int ERROR = 6;
    int ITEM_ALREADY_OWNED = 7;
    int ITEM_NOT_OWNED = 8;

    /**
     * Local report codes start at 10000, apart from the small response codes above.
     */
    int billingReportCode_NotSetup = 10000;
    int billingReportCode_Disconnect = 10001;
    int billingReportCode_CanNotPurchase = 10002;
    int billingReportCode_NoSkuDetails = 10003;
    int billingReportCode_Null = 10004;

    private Goods[] goodsArray;
    private String[] goodsSkus;

    private BillingDataSource billingDataSource;

    Activity activity;

    String base64EncodedPublicKey;

    public StoreUtils(String base64EncodedPublicKey, Goods... goods) {
        this.base64EncodedPublicKey = base64EncodedPublicKey;
        // Only the array is copied, so later changes to the caller's array don't reach goodsArray.
        // The Goods objects themselves are shared. goodsSkus keeps the same order, index for
        // index.
        goodsArray = goods.clone();
        goodsSkus = new String[goods.length];
        for (int i = 0; i < goods.length; i++) {
            goodsSkus[i] = goods[i].sku;
        }
    }

    public static void setInAppBillingStartConsumeListener(InAppBillingStartConsumeListener inAppBillingStartConsumeListener) {
        StoreUtils.inAppBillingStartConsumeListener = inAppBillingStartConsumeListener;
    }

    public static void setPurchaseFinishedListener(PurchaseFinishedListener purchaseFinishedListener) {
        StoreUtils.purchaseFinishedListener = purchaseFinishedListener;
    }

    public void onCreate(Activity activity) {
        this.activity = activity;
        // The same SKU array goes in the first and third positions, with null between them.
        billingDataSource = BillingDataSource.getInstance(activity.getApplication(),
                goodsSkus,
                null,
                goodsSkus,
                base64EncodedPublicKey);
        billingDataSource.setListener(onIabPurchaseFinishedListener,
                onConsumeStartListener,
                onConsumeFinishedListener);
    }

    public void consumePurchase(Purchase purchase) {
        billingDataSource.doConsumePurchase(purchase);
    }

    public void buy(Goods goods){
        buy(goods, "", "");
    }

    public void buy(Goods goods, String obfuscatedAccountId, String obfuscatedProfileId) {
        // Before onCreate, billingDataSource is null, so this returns 10004. complain then only
        // logs, because activity is still null.
        int billingCode = getBillingReportCode(goods);
        if (billingCode != OK) {
            complain("Not support, sorry! code=" + billingCode);
            return;
        }
        billingDataSource.launchBillingFlow(activity, goods.getSku(), obfuscatedAccountId, obfuscatedProfileId);
    }

    BillingDataSource.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener =
            new BillingDataSource.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(BillingResult result, List<Purchase> purchases) {
                    if (purchaseFinishedListener != null) {
                        if (result.getResponseCode() == OK) {
                            purchaseFinishedListener.onPurchaseSuccess();
                        } else {
                            purchaseFinishedListener.onPurchaseFail(result.getDebugMessage());
                        }
                    }
                }
            };

    BillingDataSource.OnConsumeStartListener onConsumeStartListener =
            new BillingDataSource.OnConsumeStartListener() {
                @Override
                public void onConsumeStart(Purchase purchase) {
                    // When a listener is set, this class does not consume on its own. The purchase
                    // is consumed only if consumePurchase is called later.
                    if (inAppBillingStartConsumeListener != null) {
                        inAppBillingStartConsumeListener.onInAppBillingStartConsume(purchase);
                    } else {
                        consumePurchase(purchase);
                    }
                }
            };

    BillingDataSource.OnConsumeFinishedListener onConsumeFinishedListener =
            new BillingDataSource.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase) {
                    // Every Goods whose SKU is listed in the purchase is credited, so one purchase
                    // can credit several goods. A Goods passed twice to the constructor is
                    // credited twice.
                    for (Goods goods : goodsArray) {
                        if (purchase.getSkus().contains(goods.getSku())) {
                            goods.onPurchaseSuccess(purchase);
                        }
                    }
                }
            };

    public int getBillingReportCode(Goods goods) {
        if (billingDataSource == null) return billingReportCode_Null;
        // A setup failure returns the data source's own code, which this class does not bound.
        if (!billingDataSource.IsBillingSetupComplete()) {
            return billingDataSource.BillingReportCode();
        }
        if (!billingDataSource.hasSkuDetails(goods.getSku())) {
            return billingReportCode_NoSkuDetails;
        }
        if (!billingDataSource.canPurchase(goods.getSku())) {
            return billingReportCode_CanNotPurchase;
        }
        // The checks run in order (data source, setup, SKU details, purchasability), and only the
        // first failure is reported.
        return OK;
    }

    public String getPrice(Goods goods) {
        // Returns an empty string before onCreate or after onDestroy.
        if (billingDataSource == null) return "";
        return billingDataSource.getSkuPrice(goods.getSku());
    }

    public void onResume() {
        if (billingDataSource != null) {
            billingDataSource.resume();
        }
    }

    public void onDestroy() {
        if (billingDataSource != null) {
            billingDataSource.destory();
        }
        // Cleared so that later calls see null and fall back to their safe paths, such as 10004 or
        // an empty price.
        billingDataSource = null;
    }

    public interface PurchaseFinishedListener {
        void onPurchaseSuccess();

        void onPurchaseFail(String errorMessage);
    }

    public interface InAppBillingStartConsumeListener {
        void onInAppBillingStartConsume(Purchase purchase);
    }

    void complain(String message) {
        Log.e(TAG, "****Error: " + message);
        alert(message);
    }

    void alert(String message) {
        // Any exception from showing the toast is printed and swallowed, so complain never throws
        // from this step.
        try {
            if (activity != null) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
