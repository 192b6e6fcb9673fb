/*
 * Part of the Google Play Billing stand-in (see PlayStore): what a purchase flow buys and for
 * which account.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
	final ProductDetails mProduct;
	final String mObfuscatedAccountId;

	private BillingFlowParams(ProductDetails product, String obfuscatedAccountId) {
		mProduct = product;
		mObfuscatedAccountId = obfuscatedAccountId;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final List<ProductDetails> mProducts = new ArrayList<ProductDetails>();
		private String mObfuscatedAccountId;

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
			mProducts.clear();
			for (ProductDetailsParams params : list) {
				mProducts.add(params.mProductDetails);
			}
			return this;
		}

		public Builder setSkuDetails(SkuDetails skuDetails) {
			mProducts.clear();
			mProducts.add(skuDetails.mProduct);
			return this;
		}

		public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
			mObfuscatedAccountId = obfuscatedAccountId;
			return this;
		}

		public BillingFlowParams build() {
			if (mProducts.isEmpty()) {
				throw new IllegalArgumentException("Details of the product must be set");
			}
			return new BillingFlowParams(mProducts.get(0), mObfuscatedAccountId);
		}
	}

	public static final class ProductDetailsParams {
		final ProductDetails mProductDetails;

		private ProductDetailsParams(ProductDetails productDetails) {
			mProductDetails = productDetails;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private ProductDetails mProductDetails;

			public Builder setProductDetails(ProductDetails productDetails) {
				mProductDetails = productDetails;
				return this;
			}

			public ProductDetailsParams build() {
				if (mProductDetails == null) {
					throw new IllegalArgumentException("Product details must be set");
				}
				return new ProductDetailsParams(mProductDetails);
			}
		}
	}
}
