/*
 * Part of the Google Play Billing stand-in (see PlayStore): the product type of a purchase query.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
	final String mProductType;

	private QueryPurchasesParams(String productType) {
		mProductType = productType;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private String mProductType;

		public Builder setProductType(String productType) {
			mProductType = productType;
			return this;
		}

		public QueryPurchasesParams build() {
			if (mProductType == null) {
				throw new IllegalArgumentException("Product type must be set");
			}
			return new QueryPurchasesParams(mProductType);
		}
	}
}
