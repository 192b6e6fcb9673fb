/*
 * Part of the Google Play Billing stand-in (see PlayStore): a product of the catalogue, as the
 * older query returns it.
 */
package com.android.billingclient.api;

public final class SkuDetails {
	final ProductDetails mProduct;

	SkuDetails(ProductDetails product) {
		mProduct = product;
	}

	public String getSku() {
		return mProduct.getProductId();
	}

	public String getTitle() {
		return mProduct.getTitle();
	}

	public String getDescription() {
		return mProduct.getDescription();
	}

	public String getPrice() {
		return mProduct.getOneTimePurchaseOfferDetails().getFormattedPrice();
	}
}
