/*
 * Part of the Google Play Billing stand-in (see PlayStore): the products an older details query
 * asks for.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
	final List<String> mSkus;
	final String mType;

	private SkuDetailsParams(List<String> skus, String type) {
		mSkus = skus;
		mType = type;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<String> mSkus;
		private String mType;

		public Builder setSkusList(List<String> skus) {
			mSkus = new ArrayList<String>(skus);
			return this;
		}

		public Builder setType(String type) {
			mType = type;
			return this;
		}

		public SkuDetailsParams build() {
			if (mSkus == null || mType == null) {
				throw new IllegalArgumentException("SKU list and type must be set");
			}
			return new SkuDetailsParams(mSkus, mType);
		}
	}
}
