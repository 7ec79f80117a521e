package com.dralaria.android.spaceagency.util;

/**
 * STAND-IN (billing): a product's details as the store gives them.
 */
public class SkuDetails {

	String mPrice;

	SkuDetails(String price) {
		mPrice = price;
	}

	/**
	 * The store's price string, such as "1,99 €".
	 */
	public String getPrice() {
		return mPrice;
	}
}
