/*
 * Part of the Google Play Billing stand-in (see PlayStore): the older listener of a query of owned purchases.
 */
package com.android.billingclient.api;

import java.util.List;

public interface QueryPurchasesResponseListener {
	void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
