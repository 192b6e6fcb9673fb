/*
 * Part of the Google Play Billing stand-in (see PlayStore): the listener of the purchase flow's outcome.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
