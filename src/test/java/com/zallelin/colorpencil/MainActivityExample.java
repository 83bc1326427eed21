/*
 * Runs MainActivity under Robolectric with the stub billing helper and prints the latest toast
 * instead of asserting anything.
 */
package com.zallelin.colorpencil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

// Android starts the activity, the game buys two coin SKUs, the activity is destroyed.
@RunWith(RobolectricTestRunner.class)
public class MainActivityExample {
	@Test
	public void run() {
		ShadowLog.stream = System.out;
		MyIAPHelper.coinSkus = new String[] {"coins_100", "coins_500"};
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().callBilling("coins_100");
		controller.get().callBilling("coins_500");
		// Runs the answers the stub posted. No SKU is in paidSkus here, so the stub reports each
		// purchase it is asked for as unpaid.
		ShadowLooper.idleMainLooper();
		controller.destroy();
		System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
	}
}
