/*
 * Part of the Google Play Billing stand-in (see PlayStore): the listener of a consume.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
