/*
 * Wraps one Play Billing connection as a process-wide singleton. getInstance builds the client and
 * starts connecting. When setup succeeds, the client asks for in-app SKU details and then for
 * owned purchases. New purchases and query answers pass through one filter. A purchase that is
 * PURCHASED and carries a valid signature is held by token until its consume succeeds. A held
 * purchase that shares a SKU with the auto-consume list is handed to the consume-start listener,
 * which can call doConsumePurchase.
 */
package com.zallelin.storelibrary;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;

import com.android.billingclient.api.*;

import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;

public class BillingDataSource implements BillingClientStateListener, PurchasesUpdatedListener,
        SkuDetailsResponseListener, PurchasesResponseListener, ConsumeResponseListener {
    /**
     * getInstance fills this only while it is null, so later arguments are ignored until destory
     * clears it.
     */
    private static BillingDataSource instance;

    private BillingClient billingClient;
    private List<String> knownInappSKUs;
    private List<String> autoConsumeSKUs;
    private String base64PublicKey;
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    // purchased, correctly signed and not yet consumed, by purchase token
    private final Map<String, Purchase> purchases = new HashMap<>();
    /**
     * Holds 10000 until setup answers, then Play's response code, and 10001 after a disconnect.
     */
    private int billingReportCode = 10000;
    private OnIabPurchaseFinishedListener purchaseFinishedListener;
    private OnConsumeStartListener consumeStartListener;
    private OnConsumeFinishedListener consumeFinishedListener;

    public static BillingDataSource getInstance(Application application, String[] knownInappSKUs,
            String[] knownSubscriptionSKUs, String[] autoConsumeSKUs, String base64PublicKey) {
        // On this first call the arrays must be non-null, because Arrays.asList throws on a null
        // array.
        if (instance == null) {
            instance = new BillingDataSource();
            instance.knownInappSKUs = Arrays.asList(knownInappSKUs);
            instance.autoConsumeSKUs = Arrays.asList(autoConsumeSKUs);
            instance.base64PublicKey = base64PublicKey;
            // This instance gets purchase updates as well as the connection callbacks.
            instance.billingClient = BillingClient.newBuilder(application).setListener(instance)
                    .enablePendingPurchases().build();
            instance.billingClient.startConnection(instance);
        }
        return instance;
    }

    public void setListener(OnIabPurchaseFinishedListener purchaseFinishedListener,
            OnConsumeStartListener consumeStartListener, OnConsumeFinishedListener consumeFinishedListener) {
        this.purchaseFinishedListener = purchaseFinishedListener;
        this.consumeStartListener = consumeStartListener;
        this.consumeFinishedListener = consumeFinishedListener;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // A non-OK code is stored as it is, so IsBillingSetupComplete stays false and nothing is
        // queried.
        billingReportCode = result.getResponseCode();
        if (billingReportCode == OK) {
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                    .setSkusList(knownInappSKUs).setType(BillingClient.SkuType.INAPP).build(), this);
            resume();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        billingReportCode = 10001;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
        if (result.getResponseCode() == OK) {
            // Merges into the map: a SKU missing from this answer keeps any earlier details, and a
            // failed answer changes nothing.
            for (SkuDetails details : list) skuDetails.put(details.getSku(), details);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        // The listener hears every update, including failures and cancellations, before the filter
        // runs. setListener must have been called first, or this throws NullPointerException.
        purchaseFinishedListener.onIabPurchaseFinished(result, list);
        onQueryPurchasesResponse(result, list);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
        // An OK answer must bring a non-null list.
        if (result.getResponseCode() != OK) return;
        for (Purchase purchase : list) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isSignedByPlay(purchase)) {
                // Keyed by token, so the same purchase arriving from both a query and an update
                // replaces its entry instead of adding one. Each arrival can still start another
                // consume.
                purchases.put(purchase.getPurchaseToken(), purchase);
                // disjoint is false when any of the purchase's SKUs is auto-consumed. For example,
                // SKUs [gold, gem] with auto-consume list [gem] starts a consume.
                if (!Collections.disjoint(purchase.getSkus(), autoConsumeSKUs)) {
                    consumeStartListener.onConsumeStart(purchase);
                }
            }
        }
    }

    /**
     * Checks the SHA1withRSA signature over the purchase's JSON against the app's X.509 public
     * key. Any exception, such as bad Base64 or a bad key, counts as unsigned.
     */
    private boolean isSignedByPlay(Purchase purchase) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            // The signed bytes are the original JSON exactly, so that text is what gets hashed.
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    public void doConsumePurchase(Purchase purchase) {
        // The answer arrives in onConsumeResponse, and the purchase stays held until then.
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                this);
    }

    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken) {
        // remove gives null for a token not held, so a failed consume or a repeated answer reaches
        // no listener. Two OK answers for one token credit it once.
        Purchase purchase = result.getResponseCode() == OK ? purchases.remove(purchaseToken) : null;
        if (purchase != null) consumeFinishedListener.onConsumeFinished(purchase);
    }

    public void launchBillingFlow(Activity activity, String sku, String obfuscatedAccountId,
            String obfuscatedProfileId) {
        // This needs details already loaded for the SKU (see hasSkuDetails). The two IDs are
        // passed on unchanged.
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(sku))
                .setObfuscatedAccountId(obfuscatedAccountId).setObfuscatedProfileId(obfuscatedProfileId).build());
    }

    public boolean IsBillingSetupComplete() {
        return billingReportCode == OK;
    }

    public int BillingReportCode() {
        return billingReportCode;
    }

    public boolean hasSkuDetails(String sku) {
        return skuDetails.containsKey(sku);
    }

    /**
     * Returns false while any held, unconsumed purchase includes the SKU, so the SKU cannot be
     * bought again until its consume succeeds.
     */
    public boolean canPurchase(String sku) {
        for (Purchase purchase : purchases.values()) {
            if (purchase.getSkus().contains(sku)) return false;
        }
        return true;
    }

    public String getSkuPrice(String sku) {
        // Gives an empty string until Play has returned details for the SKU.
        return hasSkuDetails(sku) ? skuDetails.get(sku).getPrice() : "";
    }

    public void resume() {
        // Before setup this does nothing; onBillingSetupFinished makes the first query itself.
        if (IsBillingSetupComplete()) billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }

    public void destory() {
        // Clearing instance lets the next getInstance build a new client with new arguments.
        billingClient.endConnection();
        instance = null;
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, List<Purchase> purchases);
    }

    public interface OnConsumeStartListener {
        void onConsumeStart(Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase);
    }
}
