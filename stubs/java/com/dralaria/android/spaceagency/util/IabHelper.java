/*
 * The constructor ignores its context and key, so no purchase is verified against a signature,
 * unlike the real helper, which checks each one with that key.
 */
package com.dralaria.android.spaceagency.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN (billing) for the client of the store's billing service, which is not rebuilt here.
 * Its store answers unpaid: it holds no price and no purchase until a test's own call gives a
 * product a price (setPrice) or marks it paid (setPaid). Query and consume results reach their
 * listeners on the main thread, as the real service's do.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * The action of the store's purchase screen, which is not rebuilt: the intent carries the
	 * product as the extra "sku".
	 */
	public static final String ACTION_PURCHASE = "com.dralaria.android.spaceagency.util.PURCHASE";

	static final Map<String, String> sPrices = new HashMap<String, String>();
	static final Set<String> sPaid = new HashSet<String>();

	Handler mMainHandler = new Handler(Looper.getMainLooper());
	boolean mDisposed = false;

	int mPurchaseRequestCode;
	String mPurchaseSku;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	// ================================================================
	//
	// THE STAND-IN STORE (set by tests only)
	//
	// ================================================================

	public static void setPrice(String sku, String price) {
		sPrices.put(sku, price);
	}

	public static void setPaid(String sku, boolean paid) {
		if ( paid )
			sPaid.add(sku);
		else
			sPaid.remove(sku);
	}

	public static void clearStore() {
		sPrices.clear();
		sPaid.clear();
	}

	// ================================================================

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	// The stand-in has nothing of its own to log.
	public void enableDebugLogging(boolean enable) {
	}

	/**
	 * Answers at once on the caller's thread and always succeeds, where the real helper first
	 * binds the billing service and answers later.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Prices only for the products of moreSkus that the store has one for, and only when
	 * querySkuDetails; purchases for every product paid.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		// Only moreSkus get details here, where the real helper also asks for those of owned
		// products.
		if ( querySkuDetails && moreSkus != null ) {
			for ( String sku : moreSkus ) {
				if ( sPrices.containsKey(sku) )
					inventory.mSkuMap.put(sku, new SkuDetails(sPrices.get(sku)));
			}
		}
		for ( String sku : sPaid ) {
			inventory.mPurchaseMap.put(sku, new Purchase(sku));
		}
		deliver(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(
						new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/**
	 * Opens the store's purchase screen for result and remembers the request until its result
	 * comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Nothing here checks for finished setup or an operation already in progress, which the
		// real helper throws on, and extraData is ignored.
		mPurchaseRequestCode = requestCode;
		mPurchaseSku = sku;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
	}

	/**
	 * False for any request but the pending purchase's. For that one the listener is told of a
	 * purchase only when the screen answered RESULT_OK and the store holds the product as paid.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if ( mPurchaseListener == null || requestCode != mPurchaseRequestCode )
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if ( resultCode == Activity.RESULT_OK && sPaid.contains(mPurchaseSku) ) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					new Purchase(mPurchaseSku));
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
					"Purchase not completed: " + mPurchaseSku), null);
		}
		return true;
	}

	/**
	 * The store forgets each purchase; one result each.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		final List<IabResult> results = new ArrayList<IabResult>();
		for ( Purchase purchase : purchases ) {
			if ( sPaid.remove(purchase.getSku()) )
				results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku()));
			else
				results.add(new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Not owned: " + purchase.getSku()));
		}
		deliver(new Runnable() {
			public void run() {
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	public void dispose() {
		mDisposed = true;
		mPurchaseListener = null;
	}

	// A result still on its way when the helper is disposed is dropped.
	void deliver(final Runnable result) {
		mMainHandler.post(new Runnable() {
			public void run() {
				if ( !mDisposed )
					result.run();
			}
		});
	}
}
