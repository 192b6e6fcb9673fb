/*
 * Part of the Google Play Billing stand-in (see PlayStore): the connection's listener.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
