/*
 * Runs the app's main activity. It keeps a static reference to the live instance for the static
 * notification helpers, and forwards in-app purchase calls to an IAPModule that InstallPurchase
 * creates and UninstallPurchase or onDestroy disposes. On create it records the instance,
 * reconciles the Firebase push token with the copy in shared preferences, sets up a default
 * notification channel and notes whether the launch intent carried a "notification" flag. Start
 * and resume set an active flag, while pause, stop and destroy clear it. Most purchase methods
 * dereference the module directly, so InstallPurchase must run before them.
 */
package net.cynoro.chainchronicleTW;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.calvotor.chainchronicle.FCMIntentService;
import com.calvotor.chronicle.libunitycustomaspectratio.CustomUnityPlayerActivity;

import java.util.List;

public class MainActivity extends CustomUnityPlayerActivity {
	/**
	 * Set in onCreate and cleared in onDestroy. The static notification methods read it, so they
	 * need an activity that has been created and not yet destroyed.
	 */
	public static MainActivity instance;
	IAPModule iapModule = null;
	/**
	 * Empty until syncGcmRegistration finds a token or SetGCMRegistrationId is called from
	 * outside.
	 */
	String gcmRegistrationId = "";

	String uuid = null;
	/**
	 * True between onStart/onResume and the next onPause, onStop or onDestroy; isActive reports
	 * it.
	 */
	private boolean active = false;
	/**
	 * Read from the launch intent only in onCreate; intents delivered later through onNewIntent do
	 * not change it.
	 */
	private boolean launchedFromPush = false;

	/**
	 * Falls back to 0 when no package info is given.
	 */
	private int versionCodeOf(final PackageInfo packageInfo) {
		return packageInfo == null ? 0 : packageInfo.versionCode;
	}

	/**
	 * Calls two FCMIntentService cancel routines for the same id, one after the other, and returns
	 * only the first call's result.
	 */
	public static int cancelLocalPushNotification(final int notificationId) {
		final Context context = instance.getApplicationContext();

		final int ret = FCMIntentService.cancelPushNotification(context,
				notificationId);
		FCMIntentService.localPushNotification_cancel(context, notificationId);

		return ret;
	}

	/**
	 * Prefers the live Firebase token, and uses the id saved earlier by storeRegistrationId when
	 * that token is empty. When Play services are unavailable, neither is consulted and
	 * gcmRegistrationId keeps its previous value.
	 */
	private void syncGcmRegistration() {
		if (checkPlayServices()) {
			String regId = FirebaseInstanceId.getInstance().getToken();
			if (regId == null || regId == "") {
				regId = getStoredRegistrationId(instance
						.getApplicationContext());
				if (regId != null && regId != "")
					SetGCMRegistrationId(regId);
			} else {
				final String storedRegId = getStoredRegistrationId(instance
						.getApplicationContext());
				if (storedRegId != regId && storedRegId != null)
					storeRegistrationId(getApplicationContext(), regId);

				// The live token is published whether or not it was written to preferences above.
				SetGCMRegistrationId(regId);
			}
		}

		// The channel is created regardless of the Play services check.
		createDefaultChannel(instance.getApplicationContext());
	}

	/**
	 * Returns true only for availability code 0. Otherwise it shows the resolution dialog with
	 * request code 9000 when the error is user-resolvable, asks Play services to make itself
	 * available, and returns false so token syncing is skipped for this launch.
	 */
	private boolean checkPlayServices() {
		final GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
		final int errorCode = googleApi.isGooglePlayServicesAvailable(this);
		if (errorCode != 0) {
			if (googleApi.isUserResolvableError(errorCode)) {
				googleApi.getErrorDialog(this, errorCode, 9000).show();
			}

			googleApi.makeGooglePlayServicesAvailable(this);
			return false;
		}

		return true;
	}

	/**
	 * Uses the long version code on API 28 and later, narrowed to int, and the old int field below
	 * that. A missing package becomes an unchecked RuntimeException, which also propagates out of
	 * storeRegistrationId.
	 */
	private int getAppVersionCode(final Context context) {
		try {
			final PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			if (Build.VERSION.SDK_INT >= 28) {
				return (int) packageInfo.getLongVersionCode();
			}

			return this.versionCodeOf(packageInfo);
		} catch (PackageManager.NameNotFoundException ex) {
			throw new RuntimeException("package not found : " + ex);
		}
	}

	/**
	 * Only the package name comes from the given context; the file itself is always opened through
	 * this activity, in private mode. It holds both keys written by storeRegistrationId.
	 */
	private SharedPreferences getPreferences(final Context context) {
		return this.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	static MainActivity getInstance() {
		return MainActivity.instance;
	}

	private String getStoredRegistrationId(final Context context) {
		final SharedPreferences sharedPreferences = this
				.getPreferences(context);
		// Yields an empty string when no id has been stored yet.
		return sharedPreferences.getString("chronicle_gcm_registration_id", "");
	}

	/**
	 * Runs only on API 26 and later. It adds the "Default" channel only when the app has no
	 * channels yet, so existing channels and their user settings are left alone.
	 */
	private static void createDefaultChannel(final Context context) {
		if (Build.VERSION.SDK_INT >= 26) {
			final NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			final List<NotificationChannel> notificationChannels = notificationManager
					.getNotificationChannels();
			if (notificationChannels == null || notificationChannels.size() <= 0) {
				final NotificationChannel notificationChannel = new NotificationChannel(
						"Default", "通知", NotificationManager.IMPORTANCE_DEFAULT);
				context.getSharedPreferences(
						context.getPackageName(), Context.MODE_PRIVATE);
				notificationManager.createNotificationChannel(
						notificationChannel);
			}
		}
	}

	private void registerInstance() {
		MainActivity.instance = this;
	}

	/**
	 * The instance must be registered first because syncGcmRegistration and createDefaultChannel
	 * read the static field.
	 */
	private void initialize(final Bundle bundle) {
		this.registerInstance();
		this.syncGcmRegistration();
		final Intent intent = this.getIntent();
		if (intent != null) {
			this.launchedFromPush = intent.getBooleanExtra("notification",
					false);
		}
	}

	/**
	 * Turns a delay in milliseconds into an absolute wall-clock time, which the UTC variant
	 * receives in its delayTime parameter. For example, a delay of 60000 at current time T
	 * schedules for T + 60000.
	 */
	public static int localPushNotification(final String titleText,
			final String messageText, final String fileName,
			final String bigpictureFile, final long delayTime,
			final int notificationId) {

		return MainActivity.localPushNotificationUTC(titleText, messageText,
				fileName, bigpictureFile, System.currentTimeMillis()
						+ delayTime, notificationId);
	}

	public static int localPushNotificationUTC(final String titleText,
			final String messageText, final String fileName,
			final String bigpictureFile, final long delayTime, final int notificationId) {

		final Context context = instance.getApplicationContext();


		Resources res = instance.getResources();

		// getIdentifier returns 0 when no resource of that name and type exists in the given
		// package, and that 0 is passed on as the icon id.
		int icon_small_id = res.getIdentifier("ic_small","raw","net.cynoro.chainchronicleTW");
		final int iconId = res.getIdentifier("app_icon", "drawable", "net.cynoro.chainchronicleTW");

		// The caller gets back whatever FCMIntentService returns for the scheduled notification.
		return FCMIntentService.localPushNotification_delay(context, notificationId, titleText,
				messageText, fileName, 16, -2, iconId, icon_small_id,
				"pushsound00", bigpictureFile, delayTime);
	}

	/**
	 * After this runs, the static notification methods have no instance until a new activity is
	 * created.
	 */
	private void releaseResources() {
		this.active = false;
		this.UninstallPurchase();
		MainActivity.instance = null;
	}

	private void deactivate() {
		this.active = false;
	}

	private void restoreState(final Bundle bundle) {
	}

	/**
	 * Sets the activity active and, only if the purchase module exists, asks it for current
	 * purchases each time the activity resumes.
	 */
	private void resumePurchases() {
		this.active = true;
		if (this.iapModule != null) {
			this.iapModule.GetPurchases();
		}
	}

	private void saveState(final Bundle bundle) {
	}

	private void markStarted() {
		this.active = true;
	}

	private void markStopped() {
		this.active = false;
	}

	private void handleIntentExtras(final Intent intent) {
		final Bundle bundle = intent.getExtras();
		if (bundle != null) {
			bundle.getString("launch");
			bundle.getString("mid");
		}
	}

	public void AddProductsIdentifier(final String ident) {
		this.iapModule.AddProductsIdentifier(ident);
	}

	public void BuyProduct(final String pid, final String userIdSalt) {
		this.iapModule.BuyProduct(this, pid, userIdSalt);
	}

	public void ClearProductsIdentifier() {
		this.iapModule.ClearProductsIdentifier();
	}

	/**
	 * A WebView has to be built on the UI thread, so the work is posted there. clearCache(true) on
	 * a temporary view clears the app's shared WebView cache, including disk files, and the view
	 * is destroyed right after.
	 */
	public void ClearWebViewCache() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final WebView webView = new WebView(MainActivity.getInstance());
				webView.clearCache(true);
				webView.destroy();
			}
		});
	}

	public int ExecTransactionCommit() {
		return this.iapModule.ExecTransactionCommit();
	}

	public void FinishTransaction(final String transid) {
		this.iapModule.FinishTransaction(transid);
	}

	public String GetGCMRegistrationId() {
		return this.gcmRegistrationId;
	}

	public String GetProductIdentifier(final String transid) {
		return this.iapModule.GetProductIdentifier(transid);
	}

	public String GetProductInfoContent(final String pid) {
		return this.iapModule.GetProductInfoContent(pid);
	}

	public String GetProductInfoPrice(final String pid) {
		return this.iapModule.GetProductInfoPrice(pid);
	}

	public String GetProductInfoTitle(final String pid) {
		return this.iapModule.GetProductInfoTitle(pid);
	}

	public String[] GetPurchaseItemConsumedProductIds() {
		return this.iapModule.GetPurchaseItemConsumedProductIds();
	}

	public int GetPurchaseItemNum() {
		return this.iapModule.GetPurchaseItemNum();
	}

	public String[] GetPurchaseItemProductIds() {
		return this.iapModule.GetPurchaseItemProductIds();
	}

	public String GetPurchasedTransaction() {
		return this.iapModule.GetPurchasedTransaction();
	}

	public String GetTransactionReceipt(final String transid) {
		return this.iapModule.GetTransactionReceipt(transid);
	}

	public String GetTransactionSignature(final String transid) {
		return this.iapModule.GetTransactionSignature(transid);
	}

	public String GetTransactionUserID(final String transid) {
		return this.iapModule.GetTransactionUserID(transid);
	}

	public String GetUuid() {
		return this.uuid;
	}

	public void InstallPurchase() {
		if (this.iapModule == null) {
			this.iapModule = new IAPModule(this, true);
		}
	}

	public boolean IsInitialize() {
		return this.iapModule.IsInitialize();
	}

	public boolean IsProductsRequestCompleted() {
		return this.iapModule.IsProductsRequestCompleted();
	}

	public boolean IsProductsRequestInvalid() {
		return this.iapModule.IsProductsRequestInvalid();
	}

	public void RequestProductsInfo() {
		this.iapModule.RequestProductsInfo();
	}

	public void SetGCMRegistrationId(final String gcmRegistrationId) {
		this.gcmRegistrationId = gcmRegistrationId;
	}

	public void SetUuid(final String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Disposes the module at most once per install; later calls only leave the field null.
	 */
	public void UninstallPurchase() {
		if (this.iapModule != null) {
			this.iapModule.dispose();
		}

		this.iapModule = null;
	}

	public void clearIAPError() {
		this.iapModule.clearIAPError();
	}

	public int getIAPErrorCode() {
		return this.iapModule.getIAPErrorCode();
	}

	public int getIAPErrorCodeResponse() {
		return this.iapModule.getIAPErrorCodeResponse();
	}

	public String getIAPErrorMessage() {
		return this.iapModule.getIAPErrorMessage();
	}

	public int getIAPErrorTotal() {
		return this.iapModule.getIAPErrorTotal();
	}

	public boolean isActive() {
		return this.active;
	}

	public boolean isIAPError() {
		return this.iapModule.isIAPError();
	}

	public boolean isLaunchFromPushNotification() {
		return this.launchedFromPush;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.initialize(bundle);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.releaseResources();
	}

	@Override
	public void onNewIntent(final Intent intent) {

		// Copies the new intent's action, and its data when present, onto the stored launch intent
		// so later getIntent calls see them. The stored extras, including the "notification" flag,
		// are left as they were.
		final Intent currentIntent = this.getIntent();
		currentIntent.setAction(intent.getAction());
		if (intent.getData() != null) {
			currentIntent.setData(intent.getData());
		}

		super.onNewIntent(intent);
		this.handleIntentExtras(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.deactivate();
	}

	@Override
	public void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		this.restoreState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.resumePurchases();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		this.saveState(bundle);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.markStarted();
	}

	@Override
	public void onStop() {
		super.onStop();
		this.markStopped();
	}

	/**
	 * Saves the token together with the current app version code in a single edit.
	 */
	void storeRegistrationId(final Context context, final String regId) {
		final SharedPreferences preferences = this.getPreferences(context);
		final int appVersionCode = this.getAppVersionCode(context);

		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString("chronicle_gcm_registration_id", regId);
		editor.putInt("chronicle_app_version", appVersionCode);
		// commit writes to storage synchronously before returning.
		editor.commit();
	}
}
