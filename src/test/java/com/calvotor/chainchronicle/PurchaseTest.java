/*
 * Drives MainActivity's in-app purchase calls against the billing client, whose PlayStore class
 * answers unpaid unless its static sPaid is set. Each test builds a fresh activity, installs
 * purchase and runs the main looper so the billing connection completes. Results come back both
 * through getters and as GlobalObject messages to the game. The tests cover product info, requests
 * made too early or with no products, and cancelled, paid, restored and repeated purchases. They
 * also cover error bookkeeping and uninstall.
 */
package com.calvotor.chainchronicle;

import static com.calvotor.chainchronicle.Harness.idle;
import static com.calvotor.chainchronicle.Harness.idleUntil;
import static com.calvotor.chainchronicle.Harness.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private static final String CRYSTAL = "com.calvotor.chainchronicle.crystal1";
	private static final String CANCELLED = "GlobalObject.purchaseUpdatedTransactions(TransactionCancelled)";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** The store stand-in answers unpaid; only a test turns it to paid, here. */
	private static void setStorePaid(boolean paid) throws Exception {
		// sPaid is private and its class is loaded by name, so it is set by reflection.
		Field field = Class.forName("com.android.billingclient.api.PlayStore").getDeclaredField("sPaid");
		field.setAccessible(true);
		field.setBoolean(null, paid);
	}

	@Before
	public void installPurchase() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		activity.InstallPurchase();
		// Lets the billing connection finish before any test asks for products.
		idle();
	}

	@After
	public void unpaid() throws Exception {
		// sPaid is static and would survive into the next test, so it is reset even when a test
		// fails.
		setStorePaid(false);
	}

	private void requestCrystal() {
		// Starts from an empty list so only the crystal is requested.
		activity.ClearProductsIdentifier();
		// Upper-cased, yet the lookups below use the lower-case id, so ids differing only in case
		// are treated as one.
		activity.AddProductsIdentifier(CRYSTAL.toUpperCase());
		activity.RequestProductsInfo();
		idle();
	}

	private String buyPaid() throws Exception {
		setStorePaid(true);
		requestCrystal();
		activity.BuyProduct(CRYSTAL, "player-1");
		idle();
		// The transaction id of the purchase just made.
		return activity.GetPurchasedTransaction();
	}

	@Test
	public void productInfoComesFromTheStore() {
		requestCrystal();
		assertTrue(activity.IsProductsRequestCompleted());
		assertEquals("¥120", activity.GetProductInfoPrice(CRYSTAL));
		// The title comes back as is, trailing space included.
		assertEquals("1 Crystal ", activity.GetProductInfoTitle(CRYSTAL));
		assertEquals("One crystal to summon with.", activity.GetProductInfoContent(CRYSTAL));
		// An id never requested gives null, not an empty string.
		assertNull(activity.GetProductInfoPrice("com.calvotor.chainchronicle.unknown"));
	}

	@Test
	public void requestBeforeTheConnectionIsInvalid() {
		// Reinstalling without running the looper leaves the new connection incomplete, so the
		// request is marked invalid.
		activity.UninstallPurchase();
		activity.InstallPurchase();
		requestCrystal();
		assertTrue(activity.IsProductsRequestInvalid());
	}

	@Test
	public void unpaidStoreCancelsThePurchaseAndRecordsNone() {
		requestCrystal();
		activity.BuyProduct(CRYSTAL, "player-1");
		// The cancel is delivered through the main looper, not during BuyProduct itself.
		assertFalse(unityMessages().contains(CANCELLED));
		idle();
		assertTrue(unityMessages().contains(CANCELLED));
		assertEquals(0, activity.GetPurchaseItemNum());
		assertNull(activity.GetPurchasedTransaction());
		// A purchase the store cancels is not recorded as an IAP error.
		assertFalse(activity.isIAPError());
	}

	@Test
	public void productNeverRequestedIsCancelledAtOnce() {
		// Without product info, BuyProduct cancels on the spot, before any looper run.
		activity.BuyProduct(CRYSTAL, "player-1");
		assertTrue(unityMessages().contains(CANCELLED));
	}

	@Test
	public void paidPurchaseIsShownThenFinishedAndConsumed() throws Exception {
		String transaction = buyPaid();
		assertTrue(unityMessages().contains("GlobalObject.purchaseUpdatedTransactions(TransactionPurchased)"));
		assertTrue(transaction.startsWith("GPA."));
		assertEquals(CRYSTAL, activity.GetProductIdentifier(transaction));
		JSONObject receipt = new JSONObject(activity.GetTransactionReceipt(transaction));
		assertEquals(transaction, receipt.getString("orderId"));
		assertEquals("player-1", receipt.getString("obfuscatedAccountId"));
		assertFalse(activity.GetTransactionSignature(transaction).isEmpty());
		assertEquals(1, activity.GetPurchaseItemNum());
		assertArrayEquals(new String[] { CRYSTAL }, activity.GetPurchaseItemProductIds());

		// ExecTransactionCommit returns how many transactions it committed, one here, and names
		// each to the game.
		assertEquals(1, activity.ExecTransactionCommit());
		assertTrue(unityMessages().contains("GlobalObject.purchaseCommitTransaction(" + transaction + ")"));

		activity.FinishTransaction(transaction);
		// The finish message carries the purchase token, not the order id.
		String finished = "GlobalObject.purchaseFinishCommit(" + receipt.getString("purchaseToken") + ")";
		// Consumption completes asynchronously, so the looper runs until the message appears.
		idleUntil(() -> unityMessages().contains(finished));
		assertEquals(0, activity.GetPurchaseItemNum());
		// The consumed product leaves the purchase list and shows in the consumed list.
		assertArrayEquals(new String[] { CRYSTAL }, activity.GetPurchaseItemConsumedProductIds());
	}

	@Test
	public void ownedPurchaseComesBackAtStartAndOnResume() throws Exception {
		String transaction = buyPaid();
		activity.UninstallPurchase();
		// Reinstalling finds the owned, unconsumed purchase and reports it as SuccessPurchase.
		activity.InstallPurchase();
		idle();
		String success = "GlobalObject.SuccessPurchase(" + transaction + ")";
		// Exactly once after reinstall; the resume below must bring a second.
		assertEquals(1, unityMessages().stream().filter(success::equals).count());
		assertEquals(transaction, activity.GetPurchasedTransaction());

		// Pausing and resuming the activity looks up owned purchases again.
		controller.pause().resume();
		idle();
		assertEquals(2, unityMessages().stream().filter(success::equals).count());
	}

	@Test
	public void twPurchaseSeenAgainOnResumeIsReportedWithoutError() throws Exception {
		// The TW activity is a separate class and is driven the same way; its purchase must be
		// reported on resume without flagging an IAP error.
		ActivityController<net.cynoro.chainchronicleTW.MainActivity> tw = Robolectric.buildActivity(net.cynoro.chainchronicleTW.MainActivity.class).setup();
		setStorePaid(true);
		tw.get().InstallPurchase();
		idle();
		tw.get().AddProductsIdentifier(CRYSTAL);
		tw.get().RequestProductsInfo();
		idle();
		tw.get().BuyProduct(CRYSTAL, "player-1");
		idle();
		String transaction = tw.get().GetPurchasedTransaction();
		tw.pause().resume();
		idle();
		assertTrue(unityMessages().contains("GlobalObject.SuccessPurchase(" + transaction + ")"));
		assertFalse(tw.get().isIAPError());
	}

	@Test
	public void buyingAnOwnedProductIsAnErrorUntilCleared() throws Exception {
		buyPaid();
		// The crystal is still owned and unconsumed, so buying it again is cancelled and recorded
		// as an error.
		activity.BuyProduct(CRYSTAL, "player-1");
		assertTrue(unityMessages().contains(CANCELLED));
		assertTrue(activity.isIAPError());
		// 100101 is the module's own error code; 7 is the billing library's ITEM_ALREADY_OWNED
		// response.
		assertEquals(100101, activity.getIAPErrorCode());
		assertEquals(7, activity.getIAPErrorCodeResponse());
		assertEquals(1, activity.getIAPErrorTotal());
		// The error message is empty, not null.
		assertEquals("", activity.getIAPErrorMessage());
		activity.clearIAPError();
		assertFalse(activity.isIAPError());
		// clearIAPError resets both the flag and the running total.
		assertEquals(0, activity.getIAPErrorTotal());
	}

	@Test
	public void requestWithNoProductsFails() {
		activity.ClearProductsIdentifier();
		activity.RequestProductsInfo();
		// With no products the request fails at once, without a looper run, and sets code 121000.
		assertTrue(activity.IsProductsRequestInvalid());
		assertEquals(121000, activity.getIAPErrorCode());
	}

	@Test
	public void uninstallEndsTheConnection() throws Exception {
		// UninstallPurchase sets mIAP to null, so the client is read from the module beforehand.
		IAPModule module = activity.mIAP;
		Field client = IAPModule.class.getDeclaredField("mBillingClient");
		client.setAccessible(true);
		com.android.billingclient.api.BillingClient billing = (com.android.billingclient.api.BillingClient) client.get(module);
		assertTrue(billing.isReady());
		activity.UninstallPurchase();
		assertNull(activity.mIAP);
		// The connection is ended, not just dropped: isReady turns false.
		assertFalse(billing.isReady());
	}
}
