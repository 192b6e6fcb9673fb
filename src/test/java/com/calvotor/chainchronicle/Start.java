/*
 * Starts the app as Android would, with Robolectric as the host: MainActivity on a 2400x1080
 * landscape screen with Play services installed, through create, start and resume, then the calls
 * the game makes at boot, then pause, stop and destroy. It prints what the Unity stand-in receives.
 * Run: mvn -q test-compile exec:exec
 */
package com.calvotor.chainchronicle;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.calvotor.ChronicleUtils.UUIDUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pnote.server.CounterServer;

/**
 * Runs the Robolectric test below from a plain main method. Each failure prints its stack trace,
 * and the exit status is 1 when any test failed, else 0.
 */
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * At mdpi one dp is one pixel, so these qualifiers give a landscape screen of 2400 by 1080
	 * pixels.
	 */
	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
	public static class Launch {
		@Test
		public void run() throws Exception {
			android.content.Context app = Harness.app();
			CounterServer counter = new CounterServer(app.getString(R.string.pnote_counter_url));
			Harness.installPlayServices();

			Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName());
			// setup drives create, start and resume and makes the window visible, but it gives no
			// window focus; the separate windowFocusChanged call supplies that.
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
			MainActivity activity = controller.get();
			controller.windowFocusChanged(true);
			System.out.println("MainActivity is up; Unity player view: " + describe(activity.getWindow().getDecorView(), ""));
			System.out.println("FCM token: " + activity.GetGCMRegistrationId());

			new UUIDUtils().initialize("GlobalObject", "OnUUID", "OnUUIDError", "title",
					"0123456789abcdef", "fedcba9876543210", "http://127.0.0.1/uuid", 1000, 1000, false);
			activity.InstallPurchase();
			Harness.idle();
			activity.AddProductsIdentifier("com.calvotor.chainchronicle.crystal1");
			activity.RequestProductsInfo();
			Harness.idle();
			System.out.println("Product: " + activity.GetProductInfoTitle("com.calvotor.chainchronicle.crystal1")
					+ "/ " + activity.GetProductInfoPrice("com.calvotor.chainchronicle.crystal1"));
			activity.BuyProduct("com.calvotor.chainchronicle.crystal1", "player-1");
			Harness.idle();

			activity.SetUuid("ANDO-start");
			activity.InitializePnote2("app-id", "app-key");
			// The mid extra m-1 is the key under which the counter server's count is read two
			// lines below.
			activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("mid", "m-1"));
			counter.awaitReceived(1, 10000);
			System.out.println("Counter server: message m-1 opened " + counter.count("m-1") + " time(s)");

			// pause, stop and destroy each return the same controller, so the teardown runs in
			// lifecycle order in one chain; the counter server is stopped only after it.
			controller.pause().stop().destroy();
			counter.stop();
			System.out.println("Paused, stopped and destroyed. The Unity stand-in received:");
			for (String message : Harness.unityMessages()) {
				System.out.println("  " + message);
			}
		}

		/**
		 * Dumps the view tree depth first, one line per view: each line starts with a newline and
		 * gives the simple class name and the size in pixels, with children indented two spaces
		 * deeper than their parent.
		 */
		private static String describe(View view, String indent) {
			StringBuilder out = new StringBuilder("\n" + indent + view.getClass().getSimpleName()
					+ " " + view.getWidth() + "x" + view.getHeight());
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					out.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
				}
			}
			return out.toString();
		}
	}
}
