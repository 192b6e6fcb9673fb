/*
 * Part of the Google Play Billing stand-in (see PlayStore): a product of the catalogue.
 */
package com.android.billingclient.api;

public final class ProductDetails {
	private final String mProductId;
	private final String mTitle;
	private final String mDescription;
	private final OneTimePurchaseOfferDetails mOffer;

	ProductDetails(String productId, String title, String price, String description) {
		mProductId = productId;
		mTitle = title;
		mDescription = description;
		mOffer = new OneTimePurchaseOfferDetails(price);
	}

	public String getProductId() {
		return mProductId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return mOffer;
	}

	public static final class OneTimePurchaseOfferDetails {
		private final String mFormattedPrice;

		OneTimePurchaseOfferDetails(String formattedPrice) {
			mFormattedPrice = formattedPrice;
		}

		public String getFormattedPrice() {
			return mFormattedPrice;
		}
	}
}
