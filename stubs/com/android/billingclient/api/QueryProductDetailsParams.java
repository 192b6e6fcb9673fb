/*
 * Part of the Google Play Billing stand-in (see PlayStore): the products a details query asks for.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
	final List<Product> mProducts;

	private QueryProductDetailsParams(List<Product> products) {
		mProducts = products;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<Product> mProducts;

		public Builder setProductList(List<Product> products) {
			if (products == null || products.isEmpty()) {
				throw new IllegalArgumentException("Product list cannot be empty");
			}
			mProducts = new ArrayList<Product>(products);
			return this;
		}

		public QueryProductDetailsParams build() {
			if (mProducts == null) {
				throw new IllegalArgumentException("Product list must be set");
			}
			return new QueryProductDetailsParams(mProducts);
		}
	}

	public static final class Product {
		final String mProductId;
		final String mProductType;

		private Product(String productId, String productType) {
			mProductId = productId;
			mProductType = productType;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private String mProductId;
			private String mProductType;

			public Builder setProductId(String productId) {
				mProductId = productId;
				return this;
			}

			public Builder setProductType(String productType) {
				mProductType = productType;
				return this;
			}

			public Product build() {
				if (mProductId == null || mProductType == null) {
					throw new IllegalArgumentException("Product id and type must be set");
				}
				return new Product(mProductId, mProductType);
			}
		}
	}
}
