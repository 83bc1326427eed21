// Stand-in for the in-app billing helper, a billing service not rebuilt here. It answers on the main
// looper after each call; its store is paidSkus, the SKUs paid for and not yet consumed.
package com.android.billing.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	public static final Set<String> paidSkus = new HashSet<String>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public IabHelper(Activity activity, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		handler.post(() -> listener.onIabSetupFinished(new IabResult(true)));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		handler.post(() -> listener.onQueryInventoryFinished(new IabResult(true), new Inventory(paidSkus)));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		handler.post(() -> {
			boolean paid = paidSkus.contains(sku);
			listener.onIabPurchaseFinished(new IabResult(paid), paid ? new Purchase(sku) : null);
		});
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		handler.post(() -> listener.onConsumeFinished(purchase, new IabResult(paidSkus.remove(purchase.getSku()))));
	}

	/**
	 * This stub always returns false. The real helper returns true for its own purchase request
	 * code and handles that result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		handler.removeCallbacksAndMessages(null);
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
