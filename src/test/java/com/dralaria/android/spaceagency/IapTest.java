/*
 * Checks in-app purchases through the billing helper's in-test store and the native call log. It
 * covers product registration and prices on the first surface, owned products reported after
 * launch, buying through a result intent, consuming everything on reset, and billing stopped
 * before the game is freed.
 */
package com.dralaria.android.spaceagency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dralaria.android.spaceagency.util.IabHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class IapTest extends GameTest {

	static final String UNLOCK = "space_agency_mission_free_unlock_all";
	static final String DEMO_1 = "space_agency_mission_01_demo";
	static final String GOLD_1 = "space_agency_mission_01_gold";

	@Test
	public void firstSurfaceRegistersProductsSetsPricesAndRestoresPaid() {
		IabHelper.setPrice(DEMO_1, "1,99 €");
		IabHelper.setPrice(GOLD_1, "1.234,56 kr");
		IabHelper.setPaid(UNLOCK, true);
		launch(null);

		List<String> products = calls("AppAndroidIapProductAdd(");
		// 90 products are registered; the unlock-all comes first and mission 30 gold last.
		assertEquals(90, products.size());
		assertEquals("AppAndroidIapProductAdd(" + UNLOCK + ", 1, 2000)", products.get(0));
		assertEquals("AppAndroidIapProductAdd(space_agency_mission_30_gold, 4, 30)", products.get(89));
		// Prices come in as localized strings: the comma-decimal euro price arrives as 1.99, while
		// the grouped kronor price arrives as 0.
		assertEquals(Arrays.asList("AppAndroidIapSetPrice(" + DEMO_1 + ", 1.99)", "AppAndroidIapSetPrice(" + GOLD_1 + ", 0)"),
				calls("AppAndroidIapSetPrice("));
		List<String> calls = calls();
		// Order matters: every price is set before billing is enabled, and owned products are
		// reported as purchased only after that.
		int enable = calls.indexOf("AppAndroidIapEnableIap()");
		assertTrue(calls.indexOf("AppAndroidIapSetPrice(" + GOLD_1 + ", 0)") < enable);
		assertTrue(enable < calls.indexOf("AppIapProductPurchase(" + UNLOCK + ", 0)"));
		// Only UNLOCK was paid, so exactly one purchase is reported.
		assertEquals(1, calls("AppIapProductPurchase(").size());
	}

	@Test
	public void buyPicksTheProductAndOnlyAPaidResultUnlocksIt() {
		launch(null);
		ShadowActivity shadow = shadowOf(activity);

		// Payload 1 is a product index: the game names it DEMO_1, and a purchase intent for that
		// sku is started with request code 3838.
		callback(GLRenderer.APP_CALL_BACK_QUEUE_IAP_BUY, 1);
		assertTrue(calls().contains("AppAndroidIapGetProductName(1) -> " + DEMO_1));
		Intent purchase = shadow.peekNextStartedActivityForResult().intent;
		assertEquals(IabHelper.ACTION_PURCHASE, purchase.getAction());
		assertEquals(DEMO_1, purchase.getStringExtra("sku"));
		assertEquals(3838, shadow.getNextStartedActivityForResult().requestCode);
		shadow.receiveResult(purchase, Activity.RESULT_OK, null);
		// A RESULT_OK for a product the store does not mark paid reports nothing, so only the paid
		// state unlocks.
		assertTrue(calls("AppIapProductPurchase(").isEmpty());

		// Index 3 is expected to resolve to GOLD_1, which the store marks paid before the result
		// arrives, so the result reports it with 1.
		callback(GLRenderer.APP_CALL_BACK_QUEUE_IAP_BUY, 3);
		IabHelper.setPaid(GOLD_1, true);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("AppIapProductPurchase(" + GOLD_1 + ", 1)"), calls("AppIapProductPurchase("));

		// A request code other than the purchase one is not handled.
		assertFalse(view().handleActivityResult(1, Activity.RESULT_OK, null));
	}

	@Test
	public void resetPurchasesConsumesEveryOwnedProduct() {
		IabHelper.setPaid(UNLOCK, true);
		IabHelper.setPaid(GOLD_1, true);
		launch(null);
		assertEquals(2, calls("AppIapProductPurchase(").size());

		// Restore consumes every owned product, so after the next resume and surface change
		// billing is enabled again with nothing to report.
		callback(GLRenderer.APP_CALL_BACK_QUEUE_IAP_RESTORE, 0);
		NativeGame.reset();
		controller.pause().resume();
		GlThread.surfaceChanged(activity);
		idle();

		assertTrue(calls().contains("AppAndroidIapEnableIap()"));
		assertTrue(calls("AppIapProductPurchase(").isEmpty());
	}

	@Test
	public void destroyStopsIapBeforeFreeingTheGame() {
		launch(null);
		GLRenderer renderer = GlSurfaceView.mRenderer;
		NativeGame.reset();

		controller.pause().stop().destroy();

		List<String> calls = calls();
		// IapStop comes directly before Free, and both the helper and the static renderer are
		// cleared.
		assertEquals(calls.indexOf("AppAndroidIapStop()") + 1, calls.indexOf("AppAndroidFree()"));
		assertNull(renderer.mHelper);
		assertNull(GlSurfaceView.mRenderer);
	}
}
