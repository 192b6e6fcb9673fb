/*
 * Static helpers that Java-side code or Unity scripts call to read device state and drive small
 * bits of Android UI, all through UnityPlayer.currentActivity. Some return their answer directly
 * (network, ringer mode, memory, storage, display density, clipboard, HMAC), while the dialog
 * helpers report back later through UnitySendMessage to a named game object and method. Work that
 * touches windows, dialogs or the clipboard is posted to the UI thread with runOnUiThread, and
 * GetClipBoard blocks until that post finishes, passing the text through the shared static
 * clipText. The /proc readers parse text files line by line and return 0 when the wanted line
 * cannot be read or parsed.
 */
package com.calvotor.ChronicleUtils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.StatFs;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.calvotor.chainchronicle.DebugUtil;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
			
	public static void AvoidIdleTimer( final boolean flag)
	{
		final Activity activity = UnityPlayer.currentActivity;
		// Window flags must be changed on the UI thread, so the change is posted there and the
		// method returns before it takes effect.
		activity.runOnUiThread(new Runnable() { public void run() {
			if (flag)
			{
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
	   	}});
	}
	
	public static boolean IsConnectNetwork()
	{
		ConnectivityManager cm =
		        (ConnectivityManager)UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		 
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		// getActiveNetworkInfo gives null when no network is active, which falls through to false.
		if ((info != null) && (info.isAvailable() == true)) {
			return info.isConnected();
        }
		 
		return false;
	}
	
	public static void ShowAlert(String title, String message, String positive, final String ObjectName, final String MethodName)
	{
		final Activity activity = UnityPlayer.currentActivity;
		
		// The builder is set up on the calling thread; only show() is posted to the UI thread,
		// where a dialog must be created.
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
 
        // アラートダイアログのタイトルを設定します
        alertDialog.setTitle(title);
        // アラートダイアログのメッセージを設定します
        alertDialog.setMessage(message);
        // アラートダイアログのポジティブボタンを設定します
        alertDialog.setPositiveButton(positive, new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which) {
	    	   	UnityPlayer.UnitySendMessage(ObjectName, MethodName, "Index0");
	        }
        });
       // With cancelling off, Back and outside taps do not close the dialog, so it closes through
       // the button, which sends "Index0" to the Unity method.
       alertDialog.setCancelable(false);

       activity.runOnUiThread(new Runnable() { public void run() {
    	   alertDialog.show();
    	}});
	}
	
	public static void ShowAlert2(String title, String message, String positive, String negative, final String ObjectName, final String MethodName)
	{
		final Activity activity = UnityPlayer.currentActivity;
		
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
 
        // アラートダイアログのタイトルを設定します
        alertDialog.setTitle(title);
        // アラートダイアログのメッセージを設定します
        alertDialog.setMessage(message);
 
        // Both buttons call the same Unity method and are told apart only by the argument:
        // "Index1" for negative, "Index0" for positive.
        alertDialog.setNegativeButton(negative, new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which) {
        		UnityPlayer.UnitySendMessage(ObjectName, MethodName, "Index1");
        	}
        });
        
        alertDialog.setPositiveButton(positive, new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which) {        		
        		UnityPlayer.UnitySendMessage(ObjectName, MethodName, "Index0");     
	        }
        });
        alertDialog.setCancelable(false);
       
        activity.runOnUiThread(new Runnable() { public void run() {
     	   alertDialog.show();
     	}});
	
	}

	//マナーモード判定
	public static boolean IsMannerMode(){
		boolean returnValue = false;
		AudioManager audioManager = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		int mode = audioManager.getRingerMode();
		// Silent and vibrate both count as manner mode; only RINGER_MODE_NORMAL gives false.
		if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE){
			returnValue = true;
		}
		return returnValue;
	}

	public static int GetSystemMemorySize()
	{
        ActivityManager mManager = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Activity.ACTIVITY_SERVICE);
        int Pid[] = {android.os.Process.myPid()};
        // The query is for this process's own pid, so the array holds one entry; getTotalPss is in
        // kilobytes and the result is scaled to bytes.
        Debug.MemoryInfo[] MemoryInfoArray = mManager.getProcessMemoryInfo(Pid);
        int nTotalPss = MemoryInfoArray[0].getTotalPss();
        
        return nTotalPss * 1024;
	}
	
	public static int GetStorageFreeKB_(String path)
	{
		StatFs stat = new StatFs(path);
		long free_space = 0;
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		// computed in long so that large storage does not overflow
		free_space = availableBlocks * blockSize;

		// Example: 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes, returned as
		// 4,000,000 KB.
		return (int)(free_space / 1024);
	}
	
	public static long GetSystemMemorySize_()
	{
        int mem = 0;
        
        try
        {
        	BufferedReader bis = new BufferedReader( new FileReader("/proc/meminfo") );
        	
            try
            {
            	String line = null; 
            	
            	while( (line = bis.readLine()) != null )
            	{
            		if( line.startsWith("MemTotal:") )
            		{
            			// Example: "MemTotal:        3891532 kB" is cut after the 9-character
            			// prefix up to the space before "kB", trimmed to "3891532" and parsed. A
            			// line with no space after the number makes substring throw, which is
            			// caught below and leaves mem at 0.
            			mem = Integer.parseInt(line.substring(9, line.lastIndexOf(' ')).trim(), 10);
            			break;
            		}
            	}
            }
            catch( Exception e )
            {
                // A read or parse failure is only logged; the finally block still closes the
                // reader.
                DebugUtil.Log.d("unity", "GetSystemMemorySize_: ", e);
            }
            finally
            {
            	try
            	{ 
            		bis.close(); 
            	}
            	catch( Exception e )
            	{
            		
            	}
            }
        }
        catch( Exception e )
        {
            // Reached when /proc/meminfo cannot be opened; mem stays 0.
            DebugUtil.Log.d("unity", "GetSystemMemorySize_: ", e);
        }
	
        // Stays 0 when the file cannot be read or the line is missing; the KB value times 1024
        // gives bytes, counted in long so that totals above 2 GB fit.
        return mem * 1024L;
	}
	
	public static long GetFreeMemorySize_()
	{
        int mem = 0;
        
        try
        {
        	BufferedReader bis = new BufferedReader( new FileReader("/proc/meminfo") );
        	
            try
            {
            	String line = null; 
            	
            	while( (line = bis.readLine()) != null )
            	{
            		if( line.startsWith("MemFree:") )
            		{
            			// Same parse as GetSystemMemorySize_, with the 8-character "MemFree:"
            			// prefix cut off before trimming.
            			mem = Integer.parseInt(line.substring(8, line.lastIndexOf(' ')).trim(), 10);
            			break;
            		}
            	}
            }
            catch( Exception e )
            {
                DebugUtil.Log.d("unity", "GetSystemMemorySize_: ", e);
            }
            finally
            {
            	try
            	{ 
            		bis.close(); 
            	}
            	catch( Exception e )
            	{
            		
            	}
            }
        }
        catch( Exception e )
        {
            DebugUtil.Log.d("unity", "GetFreeMemorySize_: ", e);
        }
	
        return mem * 1024L;
	}

	public static int GetUsedMemorySize_()
	{
        // The status file of this process, whose VmRSS line gives the resident set size in
        // kilobytes.
        String str = "/proc/" + android.os.Process.myPid() + "/status";
        int mem = 0;
        
        try
        {
        	BufferedReader bis = new BufferedReader( new FileReader(str) );
        	
            try
            {
            	String line = null; 
            	
            	while( (line = bis.readLine()) != null )
            	{
            		if( line.startsWith("VmRSS:") )
            		{
            			// trim removes tabs as well as spaces, so "VmRSS:\t  123456 kB" becomes
            			// 123456.
            			mem = Integer.parseInt(line.substring(6, line.lastIndexOf(' ')).trim(), 10);
            			break;
            		}
            	}
            }
            catch( Exception e )
            {
                DebugUtil.Log.d("unity", "GetUsedMemorySize_: ", e);
            }
            finally
            {
            	try
            	{ 
            		bis.close(); 
            	}
            	catch( Exception e )
            	{
            		
            	}
            }
        }
        catch( Exception e )
        {
            DebugUtil.Log.d("unity", "GetUsedMemorySize_: ", e);
        }
	
        // Unlike the two readers above, the product here is computed and returned as int.
        return mem * 1024;
	}
	
	public static void TestFunc( String strID )
	{
        ActivityManager mManager = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Activity.ACTIVITY_SERVICE);
        int Pid[] = {android.os.Process.myPid()};
        // The memory info is fetched and discarded; Unity's GlobalObject is then sent a fixed
        // message.
        mManager.getProcessMemoryInfo(Pid);
        UnityPlayer.UnitySendMessage("GlobalObject", "TestFunc", "getSkuDetails End.");
	}
	
	/* HMAC-SHA1の計算 */
	public static byte[] HMACSHA1(String password, String data) throws NoSuchAlgorithmException, InvalidKeyException
	{
		SecretKey secretKey = null;
		
		// getBytes uses the platform default charset, so key and data bytes depend on it for
		// non-ASCII text.
		byte[] keyBytes = password.getBytes();
		secretKey = new SecretKeySpec(keyBytes, "HmacSHA1");

		Mac mac = Mac.getInstance(secretKey.getAlgorithm());
		mac.init(secretKey);

		byte[] text = data.getBytes();
		
		// HmacSHA1 always yields a 20-byte MAC; algorithm or key problems are thrown to the
		// caller.
		return mac.doFinal(text);
	}
	
	/* クリップボード操作*/
	static String clipText="";
	public static void SetClipBoard( final String text )
	{
		final Activity activity = UnityPlayer.currentActivity;
		
		activity.runOnUiThread(new Runnable() { public void run() {
			ClipboardManager cm = (ClipboardManager)activity.getSystemService( Context.CLIPBOARD_SERVICE );
			// Posted without waiting, so the clipboard may still hold the old text when this
			// returns.
			cm.setText( text );  
	   	}});
	}
	
	public static final String GetClipBoard()
	{
		final Activity activity = UnityPlayer.currentActivity;
		// Called from the Unity thread, the read runs on the UI thread and is waited for.
		final CountDownLatch done = new CountDownLatch(1);

		activity.runOnUiThread(new Runnable() { public void run() {
			ClipboardManager cm = (ClipboardManager)activity.getSystemService( Context.CLIPBOARD_SERVICE );			
			// An empty clipboard gives "" rather than null.
			clipText = (cm.getText()!=null) ? cm.getText().toString() : "";	
			done.countDown();
	   	}});
		// If the wait is interrupted, clipText may still hold the text of an earlier call. When
		// called on the UI thread itself, runOnUiThread runs the task at once, so the latch is
		// already open and await does not block.
		try { done.await(); } catch (InterruptedException e) { }
		
		return clipText;
	}
	public static float GetDisplayDensity(){
		
		DisplayMetrics metrics = new DisplayMetrics();
		// density is the scale against a 160 dpi baseline, so a 320 dpi screen gives 2.0.
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics( metrics );
		
		return metrics.density;
		
	}
}
