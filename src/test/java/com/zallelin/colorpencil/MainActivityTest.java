/*
 * Drives MainActivity under Robolectric against the billing helper stub. The stub's paidSkus
 * stands for the store's unconsumed purchases. Each test checks results through the IAPHelper and
 * Unity log tags and the latest toast. reset clears paidSkus and restores coinSkus and the key,
 * because these static values outlive a test.
 */
package com.zallelin.colorpencil;

import static org.junit.Assert.*;

import com.android.billing.util.IabHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@After
	public void reset() {
		IabHelper.paidSkus.clear();
		MyIAPHelper.coinSkus = null;
		MyIAPHelper.base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}

	/**
	 * Adds to the shared set before setup, so earlier additions in the same test stay paid.
	 */
	private static ActivityController<MainActivity> start(String paidSku) {
		IabHelper.paidSkus.add(paidSku);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static String log(String tag) {
		String text = "";
		// Joins the messages logged under the tag, one per line; it gives an empty string when
		// there are none.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) text += item.msg + "\n";
		return text;
	}

	@Test
	public void startQueriesInventoryUnlessKeyIs123() {
		start("coin");
		assertTrue(log("IAPHelper").contains("query inventory finished"));
		MyIAPHelper.base64EncodedPublicKey = "123";
		// The key is changed before this second activity starts, so its helper is never created.
		start("coin").get().callBilling("coin");
		assertTrue(log("IAPHelper").contains("callBilling error: mIabHelper=null"));
		assertEquals("", log("Unity"));
	}

	@Test
	public void setupConsumesFirstOwnedCoinSku() {
		start("b");
		// Set only after the first start, so the second activity, with b and c paid, credits only
		// b, the first owned SKU in the list.
		MyIAPHelper.coinSkus = new String[] {"a", "b", "c"};
		start("c");
		assertEquals("IAPHelper.OnPurchaseSuccess(b)\n", log("Unity"));
		assertEquals("Purchase successful. Good Luck!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyCreditsPaidOnceNotUnpaidAndShowsFailedConsume() {
		MainActivity activity = start("coin").get();
		activity.callBilling("gem");
		activity.callBilling("coin");
		// All three purchase answers are queued before the looper runs, so both coin purchases
		// find coin still paid. Only the first consume removes it, so the second consume fails.
		activity.callBilling("coin");
		ShadowLooper.idleMainLooper();
		assertEquals("IAPHelper.OnPurchaseSuccess(coin)\n", log("Unity"));
		assertEquals("Error Purchasing. If money charged, reopen the game.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activityResultsReachTheHelper() {
		// The stub's handleActivityResult returns false, so the result also reaches Activity.
		start("coin").get().onActivityResult(1000001, -1, null);
		assertTrue(log("IAPHelper").contains("handleActivityResult: -1 null"));
	}

	@Test
	public void destroyDisposesHelper() {
		ActivityController<MainActivity> controller = start("coin");
		controller.get().callBilling("coin");
		controller.destroy();
		// Disposing the stub removes its pending answers, so the queued purchase never reports.
		ShadowLooper.idleMainLooper();
		assertEquals("", log("Unity"));
	}
}
