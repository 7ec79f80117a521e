package com.dralaria.android.spaceagency.util;

/**
 * STAND-IN (billing): a product the store holds as paid.
 */
public class Purchase {

	String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
