/*
 * Exercises the static Utils helpers that the game calls through Unity: the keep-screen-on flag,
 * network and ringer state, and alert dialogs whose buttons answer the game. It also covers memory
 * and storage figures, HMAC-SHA1, the clipboard and display density. Before each test a
 * UnityPlayer is built on a fresh Robolectric activity, and the window-flag test shows that the
 * helpers act on that activity. Answers sent to the game are read back through
 * Harness.unityMessages.
 */
package com.calvotor.ChronicleUtils;

import static com.calvotor.chainchronicle.Harness.idle;
import static com.calvotor.chainchronicle.Harness.idleUntil;
import static com.calvotor.chainchronicle.Harness.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private Activity activity;

	@Before
	public void hostThePlayer() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		new UnityPlayer(activity);
	}

	@Test
	public void avoidIdleTimerSetsAndClearsKeepScreenOn() {
		Utils.AvoidIdleTimer(true);
		// FLAG_KEEP_SCREEN_ON is one bit of the window flags, so it is tested by masking.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Utils.AvoidIdleTimer(false);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void isConnectNetworkFollowsTheActiveNetwork() {
		// Robolectric starts with an active network; clearing it makes the helper report no
		// connection.
		assertTrue(Utils.IsConnectNetwork());
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(Utils.IsConnectNetwork());
	}

	@Test
	public void alertButtonsAnswerIndex0AndIndex1() {
		Utils.ShowAlert("T", "M", "OK", "Dialogs", "OnAlert");
		AlertDialog one = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(one.isShowing());
		// Not cancelable means back or an outside tap can't close it, so the game only hears from
		// a button.
		assertFalse(shadowOf(one).isCancelable());
		one.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Utils.ShowAlert2("T", "M", "Yes", "No", "Dialogs", "OnAlert2");
		AlertDialog two = ShadowAlertDialog.getLatestAlertDialog();
		two.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Running the main looper lets any answer posted from the button callbacks arrive before
		// the list is read.
		idle();
		// Buttons answer by index: the single OK button of ShowAlert gives Index0, the negative
		// "No" of ShowAlert2 gives Index1.
		assertEquals("[Dialogs.OnAlert(Index0), Dialogs.OnAlert2(Index1)]", unityMessages().toString());
	}

	@Test
	public void mannerModeIsSilentOrVibrate() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		assertFalse(Utils.IsMannerMode());
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// Both vibrate and silent count as manner mode; only normal does not.
		assertTrue(Utils.IsMannerMode());
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertTrue(Utils.IsMannerMode());
	}

	@Test
	public void memoryAndStorageFigures() throws Exception {
		// Makes Process.myPid() return the real JVM pid before the used-memory figure is read.
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		assertTrue(Utils.GetUsedMemorySize_() > 0);
		// Above 2 GB, as on most devices, the byte counts do not fit in an int.
		assertEquals(meminfoKB("MemTotal:") * 1024, Utils.GetSystemMemorySize_());
		// Free memory moves between the two reads, so a tolerance of 256 << 20 bytes, 256 MB, is
		// allowed.
		assertEquals(meminfoKB("MemFree:") * 1024, Utils.GetFreeMemorySize_(), 256 << 20);
		// Counted in long: 1,000,000 blocks of 4096 bytes overflow an int but give 4,000,000 KB.
		ShadowStatFs.registerStats("/data", 2000000, 1000000, 1000000);
		assertEquals(4000000, Utils.GetStorageFreeKB_("/data"));
	}

	private static long meminfoKB(String key) throws Exception {
		// The expected figures come from the host's own /proc/meminfo.
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			if (line.startsWith(key)) {
				// Keeps only the digits, so "MemTotal:   16384 kB" gives 16384, a figure in KB.
				return Long.parseLong(line.replaceAll("\\D", ""));
			}
		}
		// A missing key fails the test with the key as its message.
		throw new AssertionError(key);
	}

	@Test
	public void hmacSha1MatchesRfc2202() throws Exception {
		byte[] mac = Utils.HMACSHA1("Jefe", "what do ya want for nothing?");
		// %040x pads to the 40 hex digits of a 20-byte digest; BigInteger would otherwise drop
		// leading zeros.
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", String.format("%040x", new BigInteger(1, mac)));
	}

	@Test
	public void clipboardRoundTrips() throws Exception {
		// With nothing copied yet, the helper answers an empty string, not null.
		assertEquals("", Utils.GetClipBoard());
		Utils.SetClipBoard("friend code 123");
		assertEquals("friend code 123", Utils.GetClipBoard());
		// Unity calls in from its own thread; the read is answered once the UI thread has run it.
		Utils.SetClipBoard("gift 456");
		FutureTask<String> unityThread = new FutureTask<String>(Utils::GetClipBoard);
		new Thread(unityThread).start();
		// get() alone would block this thread, which also runs the main looper; idleUntil keeps
		// the looper turning until the task is done.
		idleUntil(unityThread::isDone);
		assertEquals("gift 456", unityThread.get());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void displayDensityIsTheScaleFactor() {
		// xhdpi is 320 dpi, twice the 160 dpi baseline, so the scale factor is exactly 2.0.
		assertEquals(2.0f, Utils.GetDisplayDensity(), 0f);
	}
}
