/*
 * Google Play Billing stand-in: the client of the store that PlayStore keeps on the device.
 * Results come back through the listeners on the main looper, as the real library does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
	public static final class BillingResponseCode {
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class ProductType {
		public static final String INAPP = "inapp";
	}

	public static final class SkuType {
		public static final String INAPP = ProductType.INAPP;
	}

	private enum State { DISCONNECTED, CONNECTED, CLOSED }

	private final PlayStore mStore;
	private final PurchasesUpdatedListener mListener;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile State mState = State.DISCONNECTED;

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		mStore = new PlayStore(context);
		mListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public static final class Builder {
		private final Context mContext;
		private PurchasesUpdatedListener mListener;

		private Builder(Context context) {
			mContext = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			mListener = listener;
			return this;
		}

		/**
		 * Does nothing here, and build does not require it, whereas the real Builder's build
		 * throws IllegalArgumentException when pending purchases were not enabled.
		 */
		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			if (mContext == null || mListener == null) {
				throw new IllegalArgumentException("A context and a purchases listener are required");
			}
			return new BillingClient(mContext, mListener);
		}
	}

	private static BillingResult result(int responseCode, String debugMessage) {
		return new BillingResult(responseCode, debugMessage);
	}

	private BillingResult disconnected() {
		return result(BillingResponseCode.SERVICE_DISCONNECTED, "The client is not connected");
	}

	public boolean isReady() {
		return mState == State.CONNECTED;
	}

	public void startConnection(final BillingClientStateListener listener) {
		if (mState == State.CLOSED) {
			mMainHandler.post(() -> listener.onBillingSetupFinished(
					result(BillingResponseCode.DEVELOPER_ERROR, "The client was closed")));
			return;
		}
		// The connection succeeds at once and onBillingServiceDisconnected is never called,
		// whereas the real client binds to the Play service and can lose it.
		mState = State.CONNECTED;
		mMainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
	}

	public void endConnection() {
		mState = State.CLOSED;
	}

	private List<ProductDetails> lookUp(List<String> productIds) {
		List<ProductDetails> found = new ArrayList<ProductDetails>();
		for (String productId : productIds) {
			ProductDetails details = PlayStore.catalogue().get(productId);
			if (details != null) {
				found.add(details);
			}
		}
		return found;
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
		if (!isReady()) {
			mMainHandler.post(() -> listener.onProductDetailsResponse(disconnected(), Collections.<ProductDetails>emptyList()));
			return;
		}
		List<String> productIds = new ArrayList<String>();
		for (QueryProductDetailsParams.Product product : params.mProducts) {
			// Only in-app products are looked up, so subscription products, which the real client
			// answers, are dropped from the result here.
			if (ProductType.INAPP.equals(product.mProductType)) {
				productIds.add(product.mProductId);
			}
		}
		final List<ProductDetails> found = lookUp(productIds);
		mMainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		if (!isReady()) {
			mMainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
			return;
		}
		final List<SkuDetails> found = new ArrayList<SkuDetails>();
		if (SkuType.INAPP.equals(params.mType)) {
			for (ProductDetails details : lookUp(params.mSkus)) {
				found.add(new SkuDetails(details));
			}
		}
		mMainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
	}

	/**
	 * Starts the purchase flow. The flow's outcome reaches the PurchasesUpdatedListener: cancelled
	 * by the user while the store answers unpaid, else the new purchase, owned until consumed.
	 */
	public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
		if (!isReady()) {
			return disconnected();
		}
		final String productId = params.mProduct.getProductId();
		if (!PlayStore.catalogue().containsKey(productId)) {
			return result(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + productId);
		}
		if (mStore.isOwned(productId)) {
			return result(BillingResponseCode.ITEM_ALREADY_OWNED, "The product is owned and not consumed");
		}
		// No Play purchase screen is shown and the activity argument goes unused. The outcome
		// rests on PlayStore.isPaid alone, whereas the real client opens Play's own flow over the
		// activity.
		mMainHandler.post(() -> {
			if (PlayStore.isPaid()) {
				Purchase purchase = mStore.buy(productId, params.mObfuscatedAccountId);
				mListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
			} else {
				mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The purchase was not paid"), null);
			}
		});
		return result(BillingResponseCode.OK, "");
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
		queryPurchases(params.mProductType, listener::onQueryPurchasesResponse);
	}

	public void queryPurchasesAsync(String skuType, final QueryPurchasesResponseListener listener) {
		queryPurchases(skuType, listener::onQueryPurchasesResponse);
	}

	private void queryPurchases(String productType, final QueryPurchasesResponseListener listener) {
		if (!isReady()) {
			mMainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), Collections.<Purchase>emptyList()));
			return;
		}
		final List<Purchase> purchases = ProductType.INAPP.equals(productType)
				? mStore.ownedPurchases() : Collections.<Purchase>emptyList();
		mMainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
		if (!isReady()) {
			mMainHandler.post(() -> listener.onConsumeResponse(disconnected(), params.mPurchaseToken));
			return;
		}
		final boolean consumed = mStore.consume(params.mPurchaseToken);
		mMainHandler.post(() -> listener.onConsumeResponse(consumed
				? result(BillingResponseCode.OK, "")
				: result(BillingResponseCode.ITEM_NOT_OWNED, "The token owns nothing"), params.mPurchaseToken));
	}
}
