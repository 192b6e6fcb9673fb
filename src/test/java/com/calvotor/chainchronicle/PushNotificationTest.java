/*
 * Tests push handling under Robolectric. When MainActivity starts, it registers a token.
 * FCMIntentService turns remote messages into notifications, and local notifications are scheduled
 * with AlarmManager and posted when the alarm fires. Shadows of the notification and alarm
 * managers are read directly. MainActivity.instance is static and cleared before each test, so a
 * test that launches no activity sees the app as not running, which decides whether a push keeps
 * its sound.
 */
package com.calvotor.chainchronicle;

import static com.calvotor.chainchronicle.Harness.app;
import static com.calvotor.chainchronicle.Harness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	/**
	 * The uri a push with sound "pushsound00" must carry: that raw resource of the app.
	 */
	private static final Uri PUSH_SOUND = Uri.parse("android.resource://com.calvotor.chainchronicle/raw/pushsound00");

	private ShadowNotificationManager notifications;
	private ShadowAlarmManager alarms;

	@Before
	public void noActivityYet() {
		// A value left by an earlier test would make the service treat the app as active.
		MainActivity.instance = null;
		notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	private static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static void push(String... keysAndValues) {
		Map<String, String> data = new HashMap<String, String>();
		// Arguments come as key, value pairs, so the count must be even.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		// Delivers the message to a freshly created service, as the messaging library does.
		Robolectric.setupService(FCMIntentService.class)
				.onMessageReceived(new RemoteMessage.Builder("device").setData(data).build());
	}

	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startCreatesTheChannelAndStoresTheToken() {
		// With Play Services installed the start takes a token and stores it with the app version.
		Harness.installPlayServices();
		MainActivity activity = launch();
		assertNotNull(((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("Default"));
		String token = FirebaseInstanceId.getInstance().getToken();
		assertEquals(token, activity.GetGCMRegistrationId());
		assertEquals(token, prefs("com.calvotor.chainchronicle").getString("chronicle_gcm_registration_id", null));
		assertEquals(1, prefs("com.calvotor.chainchronicle").getInt("chronicle_app_version", 0));
	}

	@Test
	public void withoutPlayServicesTheErrorDialogShowsAndNoTokenIsTaken() {
		MainActivity activity = launch();
		// Without Play Services an error dialog shows and no token is taken, but the channel is
		// still made.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("", activity.GetGCMRegistrationId());
		assertFalse(prefs("com.calvotor.chainchronicle").contains("chronicle_gcm_registration_id"));
		assertNotNull(((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("Default"));
	}

	@Test
	public void tokenRefreshStoresTheTokenAndHandsItToTheActivity() {
		MainActivity activity = launch();
		activity.SetGCMRegistrationId("old");
		// A refreshed token replaces the running activity's old id and is saved in prefs too.
		Robolectric.setupService(FCMIDListener.class).onTokenRefresh();
		String token = FirebaseInstanceId.getInstance().getToken();
		assertEquals(token, activity.GetGCMRegistrationId());
		assertEquals(token, prefs("com.calvotor.chainchronicle").getString("chronicle_gcm_registration_id", null));
	}

	@Test
	public void remotePushPostsTheNotification() {
		push("alert", "Raid starts now", "sound", "pushsound00", "mid", "m7");
		Notification notification = notifications.getNotification(1);
		// The title is fixed rather than taken from the data; the text is the "alert" value.
		assertEquals("チェインクロニクル", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Raid starts now", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Default", notification.getChannelId());
		assertEquals(R.raw.ic_small, notification.getSmallIcon().getResId());
		assertNotNull(notification.getLargeIcon());
		assertEquals(PUSH_SOUND, notification.sound);
		// FLAG_AUTO_CANCEL alone: the notification clears when tapped and sets no other flag.
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("m7", tap.getStringExtra("mid"));
		// The tap intent opens MainActivity with the mid and a notification flag; the mid is what
		// the counter report sends.
		assertTrue(tap.getBooleanExtra("notification", false));
		// Each notification opens the app with its own message id.
		push("alert", "Boss appears", "mid", "m8");
		assertEquals("m8", shadowOf(notifications.getNotification(2).contentIntent).getSavedIntent().getStringExtra("mid"));
		// The first intent still holds m7 after the second push, so the second did not overwrite
		// its extras.
		assertEquals("m7", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("mid"));
	}

	@Test
	public void notificationIdsCycleFromOneToFive() {
		for (int i = 1; i <= 6; i++) {
			push("alert", "message " + i);
		}
		// Ids run 1 to 5 and wrap: the sixth push reuses id 1 and replaces message 1, leaving
		// five.
		assertEquals(5, notifications.size());
		assertEquals("message 6", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("message 5", notifications.getNotification(5).extras.getString(Notification.EXTRA_TEXT));
		// The pref holds the last id used, 1 after the wrap.
		assertEquals(1, prefs("com.calvotor.chainchronicle").getInt(FCMIntentService.NOTIFY_ID_KEY, 0));
	}

	@Test
	public void pushEnableZeroAndEmptyDataPostNothing() {
		// Empty data posts nothing.
		push();
		// PushEnable 0 in the game's player prefs mutes pushes.
		prefs("com.calvotor.chainchronicle.v2.playerprefs").edit().putInt("PushEnable", 0).commit();
		push("alert", "muted");
		assertEquals(0, notifications.size());
	}

	@Test
	public void soundIsDroppedWhileTheAppIsActive() {
		launch();
		push("alert", "in game", "sound", "pushsound00");
		Notification notification = notifications.getNotification(1);
		assertNull(notification.sound);
		// While the app is active the sound is dropped and defaults become every flag but
		// DEFAULT_SOUND, so vibration and lights stay.
		assertEquals(~Notification.DEFAULT_SOUND, notification.defaults);
	}

	@Test
	public void unknownSoundFallsBackToTheDefaultSound() {
		push("alert", "odd sound", "sound", "nosuchsound");
		Notification notification = notifications.getNotification(1);
		assertNull(notification.sound);
		// A name with no raw resource gives no uri, and DEFAULT_ALL lets the system sound play
		// instead.
		assertEquals(Notification.DEFAULT_ALL, notification.defaults);
	}

	@Test
	public void localPushIsScheduledAndPostedWhenTheAlarmFires() {
		launch();
		long before = System.currentTimeMillis();
		// Title, text, channel, ticker, a 60000 ms delay and id 3; the alarm wakes the device no
		// earlier than now plus the delay.
		MainActivity.localPushNotification("Stamina", "Stamina is full", "Default", "Stamina ticker", 60000, 3);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 60000);

		alarms.fireAlarm(alarm);
		// Firing the alarm posts the notification under the id given, 3.
		idle();
		Notification notification = notifications.getNotification(3);
		assertEquals("Stamina", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Stamina is full", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Default", notification.getChannelId());
		assertEquals("Stamina ticker", notification.tickerText.toString());
		assertEquals(PUSH_SOUND, notification.sound);
	}

	@Test
	public void reschedulingAnIdReplacesItsAlarm() {
		launch();
		// Scheduling the same id 4 again replaces the pending alarm rather than adding a second.
		MainActivity.localPushNotificationUTC("A", "first", "Default", "t", 1000, 4);
		MainActivity.localPushNotificationUTC("A", "second", "Default", "t", 2000, 4);
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		assertEquals("second", notifications.getNotification(4).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void cancelRemovesTheAlarmAndThePostedNotification() {
		launch();
		push("alert", "posted");
		MainActivity.localPushNotification("A", "later", "Default", "t", 60000, 1);
		// Cancelling id 1 removes both the pending alarm and the posted remote push, which also
		// took id 1.
		MainActivity.cancelLocalPushNotification(1);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(0, notifications.size());
	}

	@Test
	public void fcmPluginHelpersMatchTheServiceOnes() {
		// A delayed local push made by the FCMPlugin helper is cancelled by the FCMIntentService
		// one, so both use the same alarm identity.
		FCMPlugin.localPushNotification_delay(app(), 2, "A", "text", "Default", 16, -2, 0, R.raw.ic_small, "pushsound00", "t", 5000);
		FCMIntentService.localPushNotification_cancel(app(), 2);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		push("alert", "posted");
		// cancelPushNotification removes the remote push posted under id 1.
		FCMPlugin.cancelPushNotification(app(), 1);
		assertEquals(0, notifications.size());
	}
}
