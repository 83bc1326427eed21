/*
 * Ties the billing helper to this activity's lifetime: it is built and set up on create, given
 * each purchase request and every activity result first, and shut down before the activity goes.
 */
package com.zallelin.colorpencil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
	private MyIAPHelper iapHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iapHelper = new MyIAPHelper(this);
		iapHelper.createBilling();
	}

	public void callBilling(String sku) {
		iapHelper.callBilling(sku);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes on to Activity's default handling only when the helper does not claim
		// it.
		if (!iapHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		iapHelper.onDestroy();
		super.onDestroy();
	}
}
