/*
 * Part of the Google Play Billing stand-in (see PlayStore): the ids a purchase flow was given.
 */
package com.android.billingclient.api;

public final class AccountIdentifiers {
	private final String mObfuscatedAccountId;
	private final String mObfuscatedProfileId;

	AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
		mObfuscatedAccountId = obfuscatedAccountId;
		mObfuscatedProfileId = obfuscatedProfileId;
	}

	public String getObfuscatedAccountId() {
		return mObfuscatedAccountId;
	}

	public String getObfuscatedProfileId() {
		return mObfuscatedProfileId;
	}
}
