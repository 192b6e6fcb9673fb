package com.calvotor.ChronicleUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.calvotor.ChronicleUtils.backup.PrefUUID;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.calvotor.rd1.OnCreateUUIDListener;

/**
    This class mediates UUID creation and the communication with Unity.

    Its methods are called from Unity scripts and either create the UUID locally or request it from the UUID server.
    After successful creation on the server, the new UUID is returned to the application with the method

	  onCreateUUID(result, uuid)

    where it is encrypted with the associated secret key and stored.
*/
public class UUIDUtils implements OnCreateUUIDListener
{ 
	/**
	 * Holds the same key as UUID_KEY, so the legacy lookup in other apps and the local store use
	 * one entry name.
	 */
	public static final String UUID_KEY_LEGACY = "UUID_VALUE";
	public static final String UUID_KEY = "UUID_VALUE";
	public static final String UUID_KEY_LASTUPDATE = "UUID_LASTUPDATE";
	/**
	 * Only non-system apps whose package name starts with this prefix are searched for a shared
	 * UUID.
	 */
	public static final String APPS_PREFIX = "net.cynoro.chainchronicleTW";
	/**
	 * Appended to a package name to form the preferences file that doGenerate uses and that
	 * checkSharedApplication reads in other apps.
	 */
	public static final String PREFS_SUFFIX = ".rd1.sharedprefs";

	/**
	 * Passed to the server request as its listener, so the result comes back through onCreateUUID.
	 */
	private UUIDUtils mMyclass;

	private int mTimeout_con;
	private int mTimeout_so;

	private String mSecretkey;
	private String mIv;
	private String mTitle;
	private String mUrl;
	private String mFuncUUID;
	private String mFuncError;
	private String mObjName;
	
	private boolean mForceNew;
	
	/// Stores the settings and generates or loads the UUID locally.
	/// @param objName The name of the unity game object that should receive the UUID callback
	/// @param funcUUID The name of the method that should be called with the UUID
	/// @param funcError The name of the method that should be called in case of an error.
	/// @param secretkey The encryption key for encrypting the UUIDs.
	/// @param iv The initialization vector for encrypting the UUIDs.
	/// @param url The url to send requests to the server.
	/// @param timeout_con, @param timeout_so For connection and socket timeouts
	/// @param forceNew Ignore a stored UUID and create a new one
	public void initialize( String objName, String funcUUID, String funcError, String title, String secretkey, String iv, String url, int timeout_con, int timeout_so, boolean forceNew )
	{
		mObjName = objName;
		mFuncUUID = funcUUID;
		mFuncError = funcError;
		mTitle = title;
		mSecretkey = secretkey;
		mIv = iv;
		mUrl = url;
		mTimeout_con = timeout_con;
		mTimeout_so = timeout_so;
		mForceNew = forceNew;

		// Must be set before any generation step, since the request path hands it to the server
		// client.
		mMyclass = this;
		doGenerateLocal();
	}
	
	/// This is the callback from the server request when creating the UUID.
	/// On success it stores the encrypted UUID and calls the Unity callback function (fUUID) with the UUID retrieved from the server.
	/// On maintenance or error it calls the Unity error function (fError).
	@Override
    public void onCreateUUID(final int result, final String uuid) {
		
		// Code 1 is success and code 2 is maintenance; success with a null uuid is reported as
		// "ERROR".
		if ( result == 1 && uuid != null )
		{
			Activity activity = UnityPlayer.currentActivity;
			// Same preferences file that doGenerateLocal and doRequest read, so a later local call
			// finds this UUID.
			SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(UUID_KEY, encryptString(uuid));					
			editor.commit();
			
			UnityPlayer.UnitySendMessage(mObjName, mFuncUUID, uuid);
		}
		else if ( result == 2 ) //maintenance
		{
			UnityPlayer.UnitySendMessage(mObjName, mFuncError, "MAINTENANCE");
		}
		else
		{
			UnityPlayer.UnitySendMessage(mObjName, mFuncError, "ERROR");
		}
	}

	/// Looks for a stored UUID in the shared prefs of other installed non-system apps whose package starts with APPS_PREFIX.
	private String checkSharedApplication(Activity activity)
	{
		for (ApplicationInfo info : activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA))
		{
			// Skips system apps, apps outside the prefix, and this app itself.
			if ( (info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM || !info.packageName.startsWith(APPS_PREFIX)
					|| info.packageName.equals(activity.getPackageName()) )
			{
				continue;
			}
			try
			{
				Context context = activity.createPackageContext(info.packageName, Context.CONTEXT_RESTRICTED);
				String uuid = context.getSharedPreferences(info.packageName + PREFS_SUFFIX, Activity.MODE_PRIVATE).getString(UUID_KEY_LEGACY, "");
				if ( !uuid.equals("") )
				{
					return uuid;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		// An empty string means none was found; callers test for "" rather than null.
		return "";
	}

	/// Loads the encrypted UUID from the shared prefs (or from another matching app), creates one if none exists and sends the decrypted UUID to Unity.
	private void doGenerate()
	{
		Activity activity = UnityPlayer.currentActivity;
		SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName() + PREFS_SUFFIX, Activity.MODE_PRIVATE);

		String uuid;
		if ( mForceNew == false )
		{
			uuid = pref.getString(UUID_KEY, "");
		}
		else
		{
			uuid = "";
		}

		// A UUID taken from another app is stored unchanged and later decrypted with this
		// instance's key and IV; if they differ, decryption yields "" and "ERROR" is sent.
		if ( uuid.equals("") && mForceNew == false )
		{
			uuid = checkSharedApplication(activity);
		}

		if ( uuid.equals("") )
		{
			uuid = encryptString(UUID.randomUUID().toString());
		}

		// Empty when encryption failed; nothing is written, so the next call tries again.
		if ( !uuid.equals("") )
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(UUID_KEY, uuid);
			editor.commit();
		}

		String decrypted = decryptString(uuid);
		if ( !decrypted.equals("") ) {
			UnityPlayer.UnitySendMessage(mObjName, mFuncUUID, decrypted);
		}
		else {
			UnityPlayer.UnitySendMessage(mObjName, mFuncError, "ERROR");
		}
	}

    /// Loads the stored UUID or creates a new one locally, stores it encrypted and sends it to Unity.
    private void doGenerateLocal()
	{
		Activity activity = UnityPlayer.currentActivity;
		SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);

		String uuid = pref.getString(UUID_KEY, "");
		// A stored value that no longer decrypts becomes "", so the step below replaces it with a
		// new UUID.
		if ( !uuid.equals("") && mForceNew == false )
		{
			uuid = decryptString(uuid);
		}

		if ( uuid.equals("") || mForceNew == true )
		{
			uuid = "ANDO" + UUID.randomUUID().toString();

			SharedPreferences.Editor editor = pref.edit();
			// encryptString returns "" on failure, which is then stored and treated as absent on
			// the next call.
			String miniUuid = encryptString(uuid);
			editor.putString(UUID_KEY, miniUuid);					
			editor.commit();
		}

		if ( !uuid.equals("") ) {		
			UnityPlayer.UnitySendMessage(mObjName, mFuncUUID, uuid);
		}
		else {
			UnityPlayer.UnitySendMessage(mObjName, mFuncError, "ERROR");
		}
	}

    /// Does the same as doGenerateLocal, but stores the UUID via PrefUUID, copying a UUID found in the shared prefs there first.
    private void doGenerateLocalSupportBackup()
	{
		String uuid = PrefUUID.getString(UUID_KEY, "");
		if ("".equals(uuid)) 
		{
			Activity activity = UnityPlayer.currentActivity;
			uuid = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE).getString(UUID_KEY, "");

			// Copies the encrypted value as-is and records when the copy was made.
			if (!"".equals(uuid)) 
			{
				PrefUUID.putString(UUID_KEY, uuid);
				PrefUUID.putString(UUID_KEY_LASTUPDATE, String.valueOf(System.currentTimeMillis()));
			}
		}
		if ( !uuid.equals("") && mForceNew == false )
		{
			uuid = decryptString(uuid);
		}
		if ( uuid.equals("") || mForceNew == true )
		{
			uuid = "ANDO" + UUID.randomUUID().toString();
			PrefUUID.putString(UUID_KEY, encryptString(uuid));
		}
		if ( !uuid.equals("") ) {
			UnityPlayer.UnitySendMessage(mObjName, mFuncUUID, uuid);
		}
		else {
			UnityPlayer.UnitySendMessage(mObjName, mFuncError, "ERROR");
		}
	}

	private void doRequest()
	{
		final Activity activity = UnityPlayer.currentActivity;
		SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
		String uuid = sharedPref.getString(UUID_KEY, "");
		if ( !uuid.equals("") && mForceNew == false )
		{
			uuid = decryptString(uuid);
		}
		
		if ( uuid.equals("") || mForceNew == true )
		{
			// The server request is built and started on the UI thread; its result arrives through
			// onCreateUUID.
			activity.runOnUiThread(new Runnable() { public void run() {
				TelephonyManager telephonyManager = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
				jp.calvotor.rd1.UUID _uuid = new jp.calvotor.rd1.UUID(mMyclass, mTitle, mSecretkey, mIv, telephonyManager, activity.getContentResolver());
				_uuid.request(mUrl, mTimeout_con, mTimeout_so);				
			}});
		}
		else if ( !uuid.equals("") )
		{
			UnityPlayer.UnitySendMessage(mObjName, mFuncUUID, uuid);
		}
	}	
	
	private String encryptString(String str) 
	{
 		String encryptString = "";
		
		try
		{
			// Key and IV come from getBytes with the platform charset; AES needs a 16, 24 or
			// 32-byte key and a 16-byte IV, or init throws and "" is returned.
			SecretKeySpec skeySpec = new SecretKeySpec(mSecretkey.getBytes(), "AES");
			IvParameterSpec ivspec = new IvParameterSpec(mIv.getBytes());
		
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);        
	 
	        byte[] encrypted = cipher.doFinal(str.getBytes());
	        // Base64.DEFAULT ends the text with a line break; decryptString decodes it with the
	        // same flag.
	        encryptString = Base64.encodeToString(encrypted, Base64.DEFAULT);
		}
		catch(Exception e)
		{
			
		}
        
        return encryptString;
	}
	
	private String decryptString(String str) 
	{
        String decryptString = "";
        
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(mSecretkey.getBytes(), "AES");
			IvParameterSpec ivspec = new IvParameterSpec(mIv.getBytes());
 
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);        
	 
	        // A wrong key or IV, or damaged data, makes doFinal throw; the method then returns "".
	        byte[] decrypted = cipher.doFinal(Base64.decode(str, Base64.DEFAULT));
	        decryptString = new String(decrypted);
		}
		catch(Exception e)
		{

		}

        return decryptString;
	}

}
