/*
 * Part of the Google Play Billing stand-in (see PlayStore): which purchase to consume.
 */
package com.android.billingclient.api;

public final class ConsumeParams {
	final String mPurchaseToken;

	private ConsumeParams(String purchaseToken) {
		mPurchaseToken = purchaseToken;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private String mPurchaseToken;

		public Builder setPurchaseToken(String purchaseToken) {
			mPurchaseToken = purchaseToken;
			return this;
		}

		public ConsumeParams build() {
			if (mPurchaseToken == null) {
				throw new IllegalArgumentException("Purchase token must be set");
			}
			return new ConsumeParams(mPurchaseToken);
		}
	}
}
