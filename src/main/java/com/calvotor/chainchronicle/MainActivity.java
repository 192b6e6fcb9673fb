/*
 * Hosts the Unity player and connects it to platform services. On creation it attaches an AppGuard
 * client keyed by the stored player ID, registers the FCM token and the default notification
 * channel, and records whether a notification opened it. Each lifecycle callback delegates to an
 * _impl method wrapped in G4J_LocalCheck start and end calls, and toggles mActive. Static fields
 * hold the live activity so static entry points for local notifications and native calls can reach
 * it; onCreate sets them and onDestroy clears some of them. Purchase calls are forwarded to an
 * IAPModule that exists only between InstallPurchase and UninstallPurchase.
 */
package com.calvotor.chainchronicle;

import android.annotation.SuppressLint;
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
import com.inca.security.AppGuard.AppGuardClient;
import com.inca.security.Exception.AppGuardException;
import com.calvotor.chronicle.libunitycustomaspectratio.CustomUnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

@SuppressLint("NewApi")
public class MainActivity extends CustomUnityPlayerActivity {
	/**
	 * Created by InstallPurchase and nulled by UninstallPurchase. The forwarding methods below
	 * dereference it without a check, so calling them before InstallPurchase, or after
	 * UninstallPurchase, throws NullPointerException.
	 */
	IAPModule mIAP = null;
	/**
	 * Starts empty and changes only through SetGCMRegistrationId, so retrieveIntent's null check
	 * passes unless a caller stores null.
	 */
	String mGCMRegistrationId = "";
	/**
	 * Set in init_instance and cleared in onDestroy_impl. Static callers such as
	 * localPushNotificationUTC and ClearWebViewCache read it, and they fail with
	 * NullPointerException if called after destroy and before the next create.
	 */
	public static MainActivity instance;
	/**
	 * Returned by getInstance, which every ntv and ntv1 entry point uses as the target of its
	 * reflective call.
	 */
	private static MainActivity inner_instance;

	/**
	 * Key for the token in the package-named preferences file; PROPERTY_APP_VERSION is written
	 * next to it with the version code that was current at that time.
	 */
	private static final String PROPERTY_REG_ID = "chronicle_gcm_registration_id";
	private static final String PROPERTY_APP_VERSION = "chronicle_app_version";

	String mid = null;
	String mUuid = null;

	public static final boolean IsRDFlag = false;

	/**
	 * True from onStart or onResume until onPause, onStop or onDestroy.
	 */
	private boolean mActive = false;

	public boolean isActive() {
		return mActive == true;
	}

	/**
	 * Read once from the "notification" extra of the launching intent; onNewIntent does not update
	 * it.
	 */
	private boolean mLaunchFromPN = false;

	public boolean isLaunchFromPushNotification() {
		return mLaunchFromPN == true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The guard client receives the player ID from getYourId, which is empty when none is
			// stored. An AppGuardException is only logged, so onCreate_impl still runs without a
			// client.
			mAppGuardClient = new AppGuardClient(this, mAppGuardTrap);
			String myUserID = getYourId();
			mAppGuardClient.setUserId(myUserID);
		} catch (AppGuardException e) {
			DebugUtil.Log.d("Unity", "", e);
		}
		onCreate_impl(savedInstanceState);
	}
	
	private void onCreate_impl(Bundle savedInstanceState) {
		// Must come before InitFCM, because InitFCM and getRegistrationId read inner_instance for
		// the application context.
		init_instance();
		G4J_LocalCheck.guard_onCreate_start();
		
		InitFCM();

		Intent intent = getIntent();
		if (intent != null) {
			mLaunchFromPN = intent.getBooleanExtra("notification", false);
		}

		{
			// init_instance has just set inner_instance1, so after creation it is null again and
			// getInstance1 returns null.
			inner_instance1 = null;
		}
		G4J_LocalCheck.guard_onCreate_end();
	}

	private void init_instance() {
		inner_instance = this;
		inner_instance0 = this;
		instance = this;
		inner_instance1 = this;
		inner_instance2 = this;
	}

	@Override
	public void onDestroy() {
		// Both AppGuard references are dropped before super.onDestroy, and the client reference
		// again after it. The purchase module and static instances are then released in
		// onDestroy_impl.
		mAppGuardTrap = null;
		mAppGuardClient = null;
		super.onDestroy();
		mAppGuardClient = null;
		onDestroy_impl();
	}
	
	private void onDestroy_impl() {
		G4J_LocalCheck.guard_onDestroy_start();
		mActive = false;

		UninstallPurchase();

		// Only these two statics are cleared; inner_instance0 and inner_instance2 keep pointing at
		// this activity, so getInstance0 still returns it afterwards.
		instance = null;
		inner_instance = null;

		G4J_LocalCheck.guard_onDestroy_end();
	}

	@Override
	public void onStart() {
		super.onStart();
		onStart_impl();
	}
	
	private void onStart_impl() {
		G4J_LocalCheck.guard_onStart_start();
		mActive = true;
		G4J_LocalCheck.guard_onStart_end();
	}

	/**
	 * Reports an opened message only when the extras carry "mid". The "launch" extra is read but
	 * its value is dropped. mUuid comes from SetUuid and is passed as it stands, even if still
	 * null.
	 */
	private void retrieveIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			extras.getString("launch");
			String mid = extras.getString("mid");
			if (mid != null && mGCMRegistrationId != null) {
				PnoteUtil.sendMessageCounter(getApplicationContext(), mid, mUuid);
			}
		}
	}

	public void InitializePnote2(String id, String key) {
		PnoteUtil.setIDKey(id, key);
	}

	public void SendMessageCounter() {
		// Uses the activity's current intent, which onNewIntent updates with the action and data
		// of later intents.
		Intent intent = getIntent();
		retrieveIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		onPause_impl();
	}
	
	private void onPause_impl() {
		G4J_LocalCheck.guard_onPause_start();
		mActive = false;
		G4J_LocalCheck.guard_onPause_end();
	}

	@Override
	public void onResume() {
		super.onResume();
		onResume_impl();
	}
	
	private void onResume_impl() {
		G4J_LocalCheck.guard_onResume_start();
		mActive = true;

		// Purchases are re-queried each time the activity returns to the front, but only after
		// InstallPurchase has created the module.
		if (mIAP != null) {
			mIAP.GetPurchases();
		}

		G4J_LocalCheck.guard_onResume_end();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Copies the new action into the stored intent, and the data only when it is non-null, so
		// later getIntent callers see them. Extras are not copied, which is why retrieveIntent is
		// given the new intent itself.
		Intent currentintent = getIntent();
		currentintent.setAction(intent.getAction());
		if (intent.getData() != null) {
			currentintent.setData(intent.getData());
		}
		super.onNewIntent(intent);
		retrieveIntent(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void InstallPurchase() {
		// A second call keeps the existing module instead of creating another.
		if (mIAP == null) {
			mIAP = new IAPModule(this, true);
		}
	}

	public void UninstallPurchase() {
		if (mIAP != null) {
			mIAP.dispose();
		}
		// The field is nulled even when it already was, so repeated calls do nothing further.
		mIAP = null;
	}

	// 商品情報登録
	public void ClearProductsIdentifier() {
		mIAP.ClearProductsIdentifier();
	}

	public void AddProductsIdentifier(String ident) {
		mIAP.AddProductsIdentifier(ident);
	}

	// 商品内容問い合わせ
	public void RequestProductsInfo() {
		mIAP.RequestProductsInfo();
	}

	public boolean IsProductsRequestCompleted() {
		return mIAP.IsProductsRequestCompleted();
	}

	public boolean IsProductsRequestInvalid() {
		return mIAP.IsProductsRequestInvalid();
	}

	public String GetProductInfoPrice(String pid) {
		return mIAP.GetProductInfoPrice(pid);
	}

	public String GetProductInfoTitle(String pid) {
		return mIAP.GetProductInfoTitle(pid);
	}

	public String GetProductInfoContent(String pid) {
		return mIAP.GetProductInfoContent(pid);
	}

	//購入処理
	public void BuyProduct(String pid, String userIdSalt) {
		mIAP.BuyProduct(this, pid, userIdSalt);
	}

	public boolean IsInitialize() {
		return mIAP.IsInitialize();
	}

	public int GetPurchaseItemNum() {
		return mIAP.GetPurchaseItemNum();
	}

	public String[] GetPurchaseItemProductIds() {
		return mIAP.GetPurchaseItemProductIds();
	}

	public String[] GetPurchaseItemConsumedProductIds() {
		return mIAP.GetPurchaseItemConsumedProductIds();
	}

	public int ExecTransactionCommit() {
		return mIAP.ExecTransactionCommit();
	}

	public String GetPurchasedTransaction() {
		return mIAP.GetPurchasedTransaction();
	}

	public String GetProductIdentifier(String transid) {
		return mIAP.GetProductIdentifier(transid);
	}

	public String GetTransactionReceipt(String transid) {
		return mIAP.GetTransactionReceipt(transid);
	}

	public String GetTransactionSignature(String transid) {
		return mIAP.GetTransactionSignature(transid);
	}

	// FinishTransaction
	public void FinishTransaction(String transid) {
		mIAP.FinishTransaction(transid);
	}

	public String GetTransactionUserID(String transid) {
		return mIAP.GetTransactionUserID(transid);
	}

	public boolean isIAPError() {
		return mIAP.isIAPError();
	}

	public String getIAPErrorMessage() {
		return mIAP.getIAPErrorMessage();
	}

	public void clearIAPError() {
		mIAP.clearIAPError();
	}

	public int getIAPErrorCode() {
		return mIAP.getIAPErrorCode();
	}

	public int getIAPErrorCodeResponse() {
		return mIAP.getIAPErrorCodeResponse();
	}

	public int getIAPErrorTotal() {
		return mIAP.getIAPErrorTotal();
	}

	/*
	 * FCM token registration
	 */
	private void InitFCM() {
		// Without Play Services no token is handled, but the notification channel is still set up.
		// If Firebase returns no token, the one saved in preferences becomes the current ID, but
		// only when it is non-empty. Otherwise the fresh token is written to preferences when it
		// differs from the saved one, and then becomes the current ID.
		if (checkPlayServices()) {
			String regid = FirebaseInstanceId.getInstance().getToken();
			if (regid == null || regid == "") {
				regid = getRegistrationId(inner_instance
						.getApplicationContext());
				if (regid != null && regid != "") {
					SetGCMRegistrationId(regid);
				}
			} else {
				String storeregid = getRegistrationId(inner_instance
						.getApplicationContext());
				if (storeregid != regid) {
					if (regid != null && storeregid != null) {
						storeRegistrationId(getApplicationContext(), regid);
					}
				}
				SetGCMRegistrationId(regid);
			}
		}
		initDefaultChannel(inner_instance.getApplicationContext());
	}

	private SharedPreferences getGCMPreferences(Context context)
	{
		// Always opened through this activity rather than the passed context; the file is named
		// after the package.
		return getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE); //packagename
	}

	void storeRegistrationId(Context context, String regid) {
		// Stores the token together with the current version code; commit writes synchronously
		// before returning.
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regid);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// Yields an empty string when no token has been stored.
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		return registrationId;
	}

	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		// Zero is ConnectionResult.SUCCESS. For any other code, a resolvable error shows a dialog
		// with request code 9000, then makeGooglePlayServicesAvailable is attempted and false is
		// returned.
		int errcode = googleAPI.isGooglePlayServicesAvailable(this);
		if (errcode != 0) {
			if (googleAPI.isUserResolvableError(errcode)) {
				googleAPI.getErrorDialog(this, errcode, 9000).show();
			}

			googleAPI.makeGooglePlayServicesAvailable(this);

			return false;
		}
		return true;
	}

	private int getAppVersion(Context context) {
		try {
			String packageName = context.getPackageName();
			PackageInfo packageInfo;
			// API 33 and up need the PackageInfoFlags overload; older levels take the int flags
			// form.
			if (Build.VERSION.SDK_INT >= 33) {
				packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
			}
			else {
				packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			}
			if (Build.VERSION.SDK_INT >= 28)
			{
				// The long code is cast to int, so only its low 32 bits survive. For example,
				// 4294967297 becomes 1.
				return (int) packageInfo.getLongVersionCode();
			}
			// Below API 28 only the deprecated int field exists; the separate method keeps the
			// deprecation suppression narrow.
			return GetDeprecatedVersionCode(packageInfo);
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("package not found : " + e);
		}
	}
	
	@SuppressWarnings("deprecation")
	private int GetDeprecatedVersionCode(PackageInfo packageInfo) {
		if (packageInfo == null) {
			return 0;
		}
		return packageInfo.versionCode;
	}

	public void SetGCMRegistrationId(String name) {
		mGCMRegistrationId = name;
	}

	public String GetGCMRegistrationId() {
		return mGCMRegistrationId;
	}

	// トラッキング
	public void SetUuid(String uuid) {
		mUuid = uuid;
	}

	/**
	 * Below API 26 nothing is done. Otherwise one channel with id "Default" is created only when
	 * the app has no channels yet, so repeated calls on each create neither duplicate it nor reset
	 * settings the user changed. The preferences lookup inside discards its result.
	 */
	private static void initDefaultChannel(Context context) {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager notManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

			List<NotificationChannel> channels = notManager.getNotificationChannels();
			if (channels == null || channels.size() <= 0) {
				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
				NotificationChannel chan = new NotificationChannel(
						"Default",
						"通知",
						NotificationManager.IMPORTANCE_DEFAULT
				);

				notManager.createNotificationChannel(chan);

			}
		}
	}

	public String GetUuid() {
		return mUuid;
	}

	// ローカルプッシュ通知のセット
	public static int localPushNotificationUTC(String title,
			String ticker, String message, String bodyText, long utcTimeMillis,
			int fcmId) {
		// Needs both instance and inner_instance to be non-null. Icons are looked up by name in
		// the package; getIdentifier returns 0 when a name is missing. The result is whatever
		// FCMIntentService returns.
		Context context = MainActivity.instance.getApplicationContext();
		Resources res = inner_instance.getResources();
		int smallIcon = res.getIdentifier("ic_small",
				"raw",
				"com.calvotor.chainchronicle");
		return FCMIntentService.localPushNotification_delay(context,
				fcmId, title, ticker,
				message, 16,
				-2, res.getIdentifier("app_icon",
						"drawable",
						"com.calvotor.chainchronicle"),
				smallIcon,
				"pushsound00",
				bodyText, utcTimeMillis);
	}

	public static int localPushNotification(String title, String ticker,
			String message, String bodyText, long delay, int fcmId) {
		// delay is in milliseconds from now; for example, a delay of 60000 sets the time one
		// minute after the call.
		long utcTimeMillis = System.currentTimeMillis() + delay;
		return localPushNotificationUTC(title, ticker, message, bodyText,
				utcTimeMillis, fcmId);
	}

	// 通知のキャンセルのセット
	public static int cancelLocalPushNotification(int notificationId) {
		Context context = inner_instance.getApplicationContext();
		// Both FCMIntentService cancel calls get the same id, but only the first one's result is
		// returned.
		int result = FCMIntentService.cancelPushNotification(context,
				notificationId);
		FCMIntentService.localPushNotification_cancel(context,
				notificationId);
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		onSaveInstanceState_impl(savedInstanceState);
	}
	
	private void onSaveInstanceState_impl(Bundle savedInstanceState) {
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		onRestoreInstanceState_impl(savedInstanceState);
	}
	
	private void onRestoreInstanceState_impl(Bundle savedInstanceState) {
	}
	
	@Override
	public void onStop() {
		super.onStop();
		onStop_impl();
	}
	
	private void onStop_impl() {
		G4J_LocalCheck.guard_onStop_start();
		mActive = false;
		G4J_LocalCheck.guard_onStop_end();
	}

	public static void ntv_init() {
		// Invokes the native method reflectively on getInstance(). A null activity, or a native
		// method that is not bound, surfaces as an exception from invoke and is caught.
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("init").invoke(activity);
		} catch (Exception e) {
			// The fallback calls the native inc directly and outside any try. If it also fails, or
			// the activity is null, the error propagates to the caller of ntv_init.
			activity.inc();
		}
	}
	native void init();

	public static void ntv_resume() {
		// As with every ntv and ntv1 wrapper that follows, any failure is silently ignored and
		// nothing is returned.
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("resume").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void resume();

	public static void ntv_pause() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("pause").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void pause();

	public static void ntv_start() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("start").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void start();

	public static void ntv_stop() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("stop").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void stop();

	public static void ntv_dest() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("dest").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void dest();

	static MainActivity getInstance() {
		return inner_instance;
	}
	private static final String string_dd00 = "chronicle.pre";
	private static final String string_dd01 = "chronicle.____pre";

	private boolean mActive_00 = false;
	private boolean mActive_01 = false;

	//Tempar sample
	private static MainActivity inner_instance0;
	private static MainActivity inner_instance1;
	private static MainActivity inner_instance2;

	//temp
	IAPModule mIAP_00 = null;
	IAPModule mIAP_01 = null;
	IAPModule mIAP_02 = null;
	IAPModule mIAP_03 = null;

	static MainActivity getInstance0() {
		return inner_instance0;
	}

	static MainActivity getInstance1() {
		return inner_instance1;
	}

	public static void ntv1_cancel() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("cancel").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void cancel();

	public static void ntv1_inc() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("inc").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void inc();

	public static void ntv1_dec() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("dec").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void dec();

	public static void ntv1_create() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("create").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void create();

	public static void ntv1_get() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("get").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void get();

	public static void ntv1_set() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("set").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void set();

	public static void ntv1_dump() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("dump").invoke(activity);
		} catch (Exception e) {
			// On failure this falls back to ntv1_sleep, which swallows its own errors.
			ntv1_sleep();
		}
	}
	native void dump();

	public static void ntv1_sleep() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("sleep").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void sleep();

	public static void ntv1_send() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("send").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void send();

	public static void ntv1_add() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("add").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void add();

	public static void ntv1_append() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("append").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void append();

	public static void ntv1_remove() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("remove").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void remove();

	public static void ntv1_align() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("align").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void align();

	public static void ntv1_apply() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("apply").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void apply();

	public static void ntv1_boot() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("boot").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void boot();

	public static void ntv1_open() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("open").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void open();

	public static void ntv1_close() {
		MainActivity activity = MainActivity.getInstance();
		try {
			MainActivity.class.getDeclaredMethod("close").invoke(activity);
		} catch (Exception e) {
		}
	}
	native void close();

	public void callNativeTest00() {
		G4J_LocalCheck.guard_call_native_test00();
	}
	public void callNativeTest01() {
		G4J_LocalCheck.guard_call_native_test01();
	}
	public void callNativeTest02() {
		G4J_LocalCheck.guard_call_native_test02();
	}
	public void callNativeTest03() {
		G4J_LocalCheck.guard_call_native_test03();
	}
	
	/**
	 * getSeedCopy below makes the same G4J_LocalCheck.getSeed call, so the two always agree when
	 * called together.
	 */
	public int getSeed() {
		return G4J_LocalCheck.getSeed();
	}

	public void callTemparNativeTest00() {
		G4J_LocalCheck.temparfunc_nativecall_test00();
	}
	public void callTemparNativeTest01() {
		G4J_LocalCheck.temparfunc_nativecall_test01();
	}
	public void callTemparNativeTest02() {
		G4J_LocalCheck.temparfunc_nativecall_test02();
	}
	public void callTemparNativeTest03() {
		G4J_LocalCheck.temparfunc_nativecall_test03();
	}
	public int getSeedCopy() {
		return G4J_LocalCheck.getSeed();
	}

	//AppGuard
	private AppGuardClient mAppGuardClient = null;
	/**
	 * Built during field initialization, before onCreate, so it exists when the AppGuard client is
	 * constructed. onDestroy nulls it.
	 */
	private GGM_LocalTrap mAppGuardTrap = new GGM_LocalTrap();
	
	// Strips the "ID:" prefix (also when URL-encoded) and all commas
	protected static String decodeYourId(String yourId) {
		// Example: "ID:12,345" becomes "12345". "ID%3A12%2C345" URL-decodes to "ID:12,345" and
		// also ends as "12345". A decoded value without the "ID:" prefix is kept whole, and an
		// encoding failure leaves the raw string. A null argument throws, so callers must pass a
		// string.
		if( yourId.startsWith( "ID:" ) )
		{
			yourId = yourId.substring(3);
		}
		else if( yourId.startsWith( "ID%" ) )
		{
			try
			{
				String urldecoded = URLDecoder.decode( yourId, "UTF-8" );
				if( urldecoded.startsWith( "ID:" ) ) { urldecoded = urldecoded.substring(3); }
				yourId = urldecoded;
			}
			catch( UnsupportedEncodingException e )
			{
			}
		}
		return yourId.replaceAll(",","");
	}

	protected String getYourId()
	{
		// Reads key "YourID" from the "<package>.v2.playerprefs" file; a missing key gives an
		// empty ID.
		SharedPreferences prefs = this.getSharedPreferences(this.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
		if( prefs == null )
		{
			return "";
		}

		String yourId = prefs.getString("YourID", "");
		if (yourId== null) {
			return "";
		}

		return decodeYourId(yourId);
	}
	
	public void ClearWebViewCache() {
		// A WebView must be created on the UI thread. A throwaway view built on the static
		// instance clears the shared cache, including disk files because of the true flag, and is
		// then destroyed.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				WebView webview = new WebView(instance);
				webview.clearCache(true);
				webview.destroy();
			}
		});
	}
}
