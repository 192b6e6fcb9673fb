/*
 * Part of the Google Play Billing stand-in (see PlayStore): one purchase, read from its original
 * JSON as the store wrote it.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	public static final class PurchaseState {
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	/** The JSON's purchaseState of a payment that is still to come; any other is paid. */
	static final int JSON_STATE_PENDING = 4;

	private final String mOriginalJson;
	private final String mSignature;
	private final JSONObject mJson;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getOrderId() {
		String orderId = mJson.optString("orderId");
		return orderId.isEmpty() ? null : orderId;
	}

	public String getPurchaseToken() {
		return mJson.optString("purchaseToken");
	}

	public List<String> getProducts() {
		return getSkus();
	}

	public ArrayList<String> getSkus() {
		ArrayList<String> products = new ArrayList<String>();
		if (mJson.has("productId")) {
			products.add(mJson.optString("productId"));
		}
		return products;
	}

	public int getPurchaseState() {
		return mJson.optInt("purchaseState") == JSON_STATE_PENDING ? PurchaseState.PENDING : PurchaseState.PURCHASED;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public AccountIdentifiers getAccountIdentifiers() {
		return new AccountIdentifiers(mJson.optString("obfuscatedAccountId", null), mJson.optString("obfuscatedProfileId", null));
	}
}
