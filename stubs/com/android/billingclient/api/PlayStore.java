/*
 * Google Play Billing stand-in: the store behind BillingClient. Play is not here, so this keeps
 * the store's state on the device: the catalogue that products.tsv beside it lists, and the
 * purchases owned and not yet consumed, in the app's own preferences. It answers unpaid: a
 * purchase flow ends as cancelled by the user, as long as sPaid is false. Nothing in the program
 * sets it; only a test may.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

final class PlayStore {
	private static final String PREFS_NAME = "billing-stand-in.owned";

	private static boolean sPaid = false;
	private static Map<String, ProductDetails> sCatalogue;

	private final Context mContext;

	PlayStore(Context context) {
		mContext = context.getApplicationContext();
	}

	static boolean isPaid() {
		return sPaid;
	}

	/** The catalogue by product id, read once from products.tsv (id, title, price, description). */
	static synchronized Map<String, ProductDetails> catalogue() {
		if (sCatalogue == null) {
			Map<String, ProductDetails> products = new LinkedHashMap<String, ProductDetails>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					PlayStore.class.getResourceAsStream("products.tsv"), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split("\t");
					if (line.startsWith("#") || fields.length != 4) {
						continue;
					}
					products.put(fields[0], new ProductDetails(fields[0], fields[1], fields[2], fields[3]));
				}
			} catch (IOException e) {
				throw new IllegalStateException("products.tsv is unreadable", e);
			}
			sCatalogue = products;
		}
		return sCatalogue;
	}

	private SharedPreferences owned() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The owned purchases, in the order they were made. */
	List<Purchase> ownedPurchases() {
		List<Purchase> purchases = new ArrayList<Purchase>();
		List<String> jsons = new ArrayList<String>();
		for (Object json : owned().getAll().values()) {
			jsons.add((String) json);
		}
		jsons.sort((a, b) -> Long.compare(purchaseTime(a), purchaseTime(b)));
		for (String json : jsons) {
			try {
				purchases.add(new Purchase(json, sign(json)));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return purchases;
	}

	boolean isOwned(String productId) {
		for (Purchase purchase : ownedPurchases()) {
			if (purchase.getProducts().contains(productId)) {
				return true;
			}
		}
		return false;
	}

	/** Records a paid purchase of the product for the account and returns it. */
	Purchase buy(String productId, String obfuscatedAccountId) {
		try {
			JSONObject json = new JSONObject();
			json.put("orderId", "GPA." + UUID.randomUUID().toString().substring(0, 18).toUpperCase());
			json.put("packageName", mContext.getPackageName());
			json.put("productId", productId);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("purchaseToken", UUID.randomUUID().toString().replace("-", ""));
			if (obfuscatedAccountId != null) {
				json.put("obfuscatedAccountId", obfuscatedAccountId);
			}
			json.put("quantity", 1);
			String original = json.toString();
			owned().edit().putString(json.getString("purchaseToken"), original).commit();
			return new Purchase(original, sign(original));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Removes an owned purchase; false when the token owns nothing. */
	boolean consume(String purchaseToken) {
		if (!owned().contains(purchaseToken)) {
			return false;
		}
		return owned().edit().remove(purchaseToken).commit();
	}

	private static long purchaseTime(String json) {
		try {
			return new JSONObject(json).getLong("purchaseTime");
		} catch (JSONException e) {
			return 0L;
		}
	}

	/** The store's signature: HMAC-SHA256 of the JSON under the package name, in Base64. */
	private String sign(String json) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(mContext.getPackageName().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.encodeToString(mac.doFinal(json.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
