/*
 * Wraps an in-app billing helper for a Unity game. createBilling must run before callBilling: it
 * builds the helper and, once setup succeeds, queries the inventory to consume a leftover coin
 * purchase. A finished purchase is consumed, and a successful consume sends the SKU to the Unity
 * object named by callBackObjName. The activity forwards its results through handleActivityResult,
 * and onDestroy releases the helper and the listeners.
 */
package com.zallelin.colorpencil;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.billing.util.IabHelper;
import com.android.billing.util.IabResult;
import com.android.billing.util.Inventory;
import com.android.billing.util.Purchase;
import com.unity3d.player.UnityPlayer;

public class MyIAPHelper {

	public static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	public static String callBackObjName = "IAPHelper";
	/**
	 * Product IDs checked after the inventory query; while null, the startup query consumes
	 * nothing.
	 */
	public static String[] coinSkus = null;
	//方法--------------------------
	public void callBilling(String sku) {
		Log.w(TAG, "=== call billing!"+sku);
		try {
			// Without a prior createBilling, or if constructing the helper failed, no purchase
			// flow starts.
			if(mIabHelper==null){
				Log.w(TAG, "callBilling error: mIabHelper=null!!!!");
				return;
			}
			// The helper matches this request code when handleActivityResult passes the result
			// back; the purchase listener must already be assigned by createBilling.
			mIabHelper.launchPurchaseFlow(activity, sku,
					1000001, mPurchaseFinishedListener, "billing");
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	
	//setting------------------------
	
	public void createBilling() {
		if(base64EncodedPublicKey.equals("123")){
			Log.w(TAG, "var \"base64EncodedPublicKey\" is not set! in MyIAPHelper.java");
			return;
		}
		try {
			// Construction exceptions are swallowed, leaving mIabHelper null so the setup below is
			// skipped.
			mIabHelper = new IabHelper(activity, base64EncodedPublicKey);
		} catch (Exception e) {	}
		if(mIabHelper != null) {
			mIabHelper.enableDebugLogging(false); 
			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						// A null result counts as success and still runs the inventory query.
						if(result!=null && result.isSuccess()==false){
							Log.w(TAG, "iap setup failed!");
							return;
						}
						Log.w(TAG, "iap setup success!");
			    		mIabHelper.queryInventoryAsync(mGotInventoryListener);
					}
				});
		}
		
		//purchase, consume, inventory------------------
		
		mPurchaseFinishedListener = 
				new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						Log.w(TAG, "on purchase finished! result:"+result);
				    	// Purchases are consumed right away so the same coin SKU can be bought
				    	// again; success is only reported after the consume.
				    	if(result!=null && result.isSuccess() && purchase!=null){
				    		mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
			    		}
					}
				};
				
		mConsumeFinishedListener = 
				new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase,	IabResult result) {
						Log.w(TAG, "on consume finished! result:"+result+"  purchase: "+purchase);
			    		if(result!=null && result.isSuccess()) {
			    			Toast.makeText(activity, "Purchase successful. Good Luck!",
			                        Toast.LENGTH_LONG).show();
			                try { 
			                	String sku = purchase.getSku();
			                	// The SKU becomes the message argument of OnPurchaseSuccess on the
			                	// Unity object.
			                	if(sku!=null) UnityPlayer.UnitySendMessage(callBackObjName, 
			                			"OnPurchaseSuccess", sku); 
			                } catch (Exception e) {  e.printStackTrace(); }
			    		}
			    		else{
			    			Toast.makeText(activity, "Error Purchasing. If money charged, reopen the game.",
			                        Toast.LENGTH_LONG).show();
			    		}
					}
				};
		mGotInventoryListener = 
				new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						Log.w(TAG, "query inventory finished! result: "+result);
				    	if(result==null || result.isFailure() || coinSkus==null) {
				    		return;
				    	}
				    	// consume the first owned coin purchase
				    	for (int i = 0; i < coinSkus.length; i++) {
				    		if (inventory.hasPurchase(coinSkus[i])) {
				    			mIabHelper.consumeAsync(inventory.getPurchase(coinSkus[i]), mConsumeFinishedListener);
				    			return;
				    		}
				    	}
					}
				};
	}



	public void onDestroy() {
		try{
			if (mIabHelper != null) mIabHelper.dispose();
			// Clearing the field makes later callBilling and handleActivityResult calls return
			// early instead of using a disposed helper.
			mIabHelper = null;
			mGotInventoryListener = null;
			mPurchaseFinishedListener = null;
			mConsumeFinishedListener = null;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		Log.w(TAG, "handleActivityResult: "+resultCode+" "+data);
		// Returns false when there is no helper, so the activity handles the result itself.
		return mIabHelper != null && mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}
	

//---------------------------
	//constructor
	public MyIAPHelper(MainActivity activityIn){ 
		activity = activityIn;  
	}
	private static String TAG = "IAPHelper";
	private MainActivity activity;
	private IabHelper mIabHelper;
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;
}
