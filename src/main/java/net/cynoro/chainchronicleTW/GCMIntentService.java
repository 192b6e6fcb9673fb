/*
 * Receives GCM push messages and shows them as system notifications. It also schedules or cancels
 * delayed local notifications through AlarmManager. The registration callbacks pass the
 * registration id to MainActivity.instance when it exists. onMessage reads a package-named
 * SharedPreferences file: it stops early when PushEnable is 0, and it rotates a stored
 * notification id through 1 to 5. A new push therefore reuses one of five ids and replaces
 * whatever is showing under it. Delayed notifications are packed as extras into a broadcast to
 * LocalPushNotificationActionReceiver, keyed by the notification id so the same id can later be
 * cancelled.
 */
package net.cynoro.chainchronicleTW;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import com.calvotor.chainchronicle.DebugUtil;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Set;

public class GCMIntentService extends GCMBaseIntentService {
	
	 /**
	  * Read only by the constructor, so changing it affects only services constructed afterwards.
	  */
	 public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	 /**
	  * Preference key holding the last id used by onMessage, so ids keep rotating across process
	  * restarts.
	  */
	 public static String NOTIFY_ID_KEY = "NOTIFY_ID";
     /**
      * A missing value counts as 1, meaning enabled; only a stored 0 suppresses pushes.
      */
     public static String PUSH_ENABLE_KEY = "PushEnable";

	public GCMIntentService() {
		super(GCM_SENDER_ID);
		DebugUtil.Log.d("Unity", "===============GCMIntentService::constractor");
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		DebugUtil.Log.d("Unity",
				"===============GCMIntentService::onRegistered : " + registrationId);
		// If no activity exists yet, the id is not stored anywhere here and is simply dropped.
		if (MainActivity.instance != null) {
			MainActivity.instance.SetGCMRegistrationId(registrationId);
		}

	}

	@Override
	public void onUnregistered(Context context, String registrationId) {
		DebugUtil.Log.d("Unity",
				"===============GCMIntentService::onUnregistered : " + registrationId);
		if (MainActivity.instance != null) {
			// An empty string tells the activity that the device is no longer registered.
			MainActivity.instance.SetGCMRegistrationId("");
		}

	}

	@Override
	public void onError(Context context, String errorId) {
		DebugUtil.Log.d("Unity", "===============GCMIntentService::onError : " + errorId);
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		DebugUtil.Log.d("Unity", "===============GCMIntentService::onMessage");
		DebugUtil.Log.d("Unity", "----- instance:"+MainActivity.instance);
		SharedPreferences data = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        int enable = data.getInt(PUSH_ENABLE_KEY, 1);
        if(enable == 0) return;
		
		String msg = "";
		String title = "鎖鏈戰記";
		String ticker = "鎖鏈戰記";
		
		String sound_wav = null;
		boolean bSoundPlayFlag = false; // 音を再生するかフラグ

		Bundle extras = intent.getExtras();
		// With extras present, title, ticker and msg are replaced by the extra values, which are
		// null if a key is absent, so the defaults above do not survive.
		if (extras != null) {
			// Get our stored push message
			title = extras.getString("title");
			ticker = extras.getString("ticker");
			msg = extras.getString("msg");

			String soundparam = extras.getString("sound");

			// A custom sound is requested only for a non-empty sound extra.
			if (soundparam != null && !soundparam.equals("")) {
                sound_wav = soundparam;
				bSoundPlayFlag = true;
				DebugUtil.Log.d("Unity", "-----soundparam:"+soundparam);
			}
			Set<String> keys = extras.keySet();
			for (String key : keys) {
				DebugUtil.Log.d("Unity", "-----key:"+key);
			}
			if(msg != null)
				DebugUtil.Log.d("Unity", "-----msg:"+msg);

		}
		// Example: a stored 5 becomes 6 and wraps to 1, while a first message with nothing stored
		// gets 1.
		int notifyid = data.getInt(NOTIFY_ID_KEY, 0);
		notifyid++;
		if (notifyid > 5) {
			notifyid = 1;
		}

		int icon = 0;
		Resources res = this.getResources();

		// Yields 0 if no drawable named app_icon exists.
		icon = res.getIdentifier("app_icon", "drawable", getPackageName());

		Context this_context = getApplicationContext();
		// every default except sound
		int defaults = Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND;
		// Stays 0 unless a raw resource is looked up and found.
		int wav_id = 0;
		// アプリが起動している場合音を鳴らさない。
		if (MainActivity.instance != null) {
			// While the activity is active, the custom sound is dropped and DEFAULT_SOUND stays
			// off, so the notification makes no sound.
			if (MainActivity.instance.isActive()) {
				bSoundPlayFlag = false;
				sound_wav = null;
			}
		}
		if (bSoundPlayFlag) {
			wav_id = res.getIdentifier(sound_wav, "raw", getPackageName());
			// An unknown raw name falls back to the system default sound instead of a broken
			// custom URI.
			if (wav_id == 0) {
				defaults |= Notification.DEFAULT_SOUND;
				sound_wav = null;
			}
		}
		DebugUtil.Log.d("Unity", "===============GCMIntentService wav_id:" + wav_id + " sound:" + sound_wav
				+ " SoundPlayFlag:" + bSoundPlayFlag);
		int flags = Notification.FLAG_AUTO_CANCEL;
		pushNotification_sub_discouraged(this_context, notifyid, title, msg, flags,
				defaults, icon, sound_wav, ticker);
		// The id is saved only after posting; commit writes synchronously, so the next message
		// reads the advanced value.
		SharedPreferences.Editor edit = data.edit();
		edit.putInt(NOTIFY_ID_KEY, notifyid);
		edit.commit();

	}

	/**
	 * Builds the Notification by setting its public fields directly. Every call uses request code
	 * 0 with the same intent, so all notifications share one PendingIntent that opens
	 * MainActivity. Returns 0 after posting, or 1 when no NotificationManager is available.
	 */
	@SuppressWarnings("deprecation")
	public static int pushNotification_sub_discouraged(Context this_context, int notif_id,
			String title, String msg, int flags, int defaults, int icon, String wav,
			String tickerText) {

		int ret = 0;

		Intent newIntent = new Intent(this_context, MainActivity.class);

		PendingIntent pendingIntent = PendingIntent.getActivity(this_context, 0, newIntent, 0);

		DebugUtil.Log.d("Unity", "pushNotification_sub_discouraged");

		// Notification定義
		Notification notification = new Notification();
		notification.flags = flags;

		// DefaultのLEDやバイブを使う
		notification.defaults = defaults;

		// 表示するアイコン
		notification.icon = icon;

		// 表示するテキスト
		notification.tickerText = tickerText;

		Uri sound_uri = null;
		// 音を鳴らす指定
		if (wav != null) {
			// No resource check happens here; onMessage passes a name only after getIdentifier has
			// found it.
			sound_uri = Uri.parse("android.resource://" + this_context.getPackageName() + "/raw/"
					+ wav);
			notification.sound = sound_uri;
		}
		// 詳細情報の詳細
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, msg);
		notification.contentIntent = pendingIntent;
		// Notificationバーに通知を表示する

		NotificationManager nm = (NotificationManager) this_context
				.getSystemService(NOTIFICATION_SERVICE);

		if (nm == null) {
			DebugUtil.Log.d("Unity", "NotificationManager is null!!");
			ret = 1;
		} else {
			nm.notify(notif_id, notification);
		}

		return ret;
	}

	/**
	 * Builder-based variant. When wav is non-null it reads the package name from
	 * MainActivity.instance, so it needs that instance to exist. The name becomes a sound URI only
	 * if the raw resource exists.
	 */
	public static int pushNotification_sub(Context this_context, int notif_id, String title,
			String msg, int flags, int defaults, int icon, String wav, String tickerText) {

		int ret = 0;

		Resources res = this_context.getResources();

		Intent newIntent = new Intent(this_context, MainActivity.class);

		PendingIntent pendingIntent = PendingIntent.getActivity(this_context, 0, newIntent, 0);

		NotificationCompat.Builder notif_builder = new NotificationCompat.Builder(this_context);

		notif_builder.setContentTitle(title);
		notif_builder.setContentText(msg);
		notif_builder.setContentIntent(pendingIntent);
		notif_builder.setSmallIcon(icon);
		Uri sound_uri = null;
		if (wav != null) {
			int wav_id = res.getIdentifier(wav, "raw", MainActivity.instance.getPackageName());
			if (wav_id != 0) {
				// Wavにアクセスするための準備
				// APKに含まれたWavファイルを指定する場合にはURIはandroid.resourceとしなければいけない
				sound_uri = Uri.parse("android.resource://" + this_context.getPackageName() + "/raw/"
						+ wav);
				// Wav再生準備
				notif_builder.setSound(sound_uri);
			}

		}

		Notification notification = notif_builder.build();

		// Assigned after build, so these fields replace whatever the builder set.
		notification.flags = flags;

		// DefaultのLEDやバイブを使う
		notification.defaults = defaults;

		// 表示するアイコン
		notification.icon = icon;

		// 表示するテキスト
		notification.tickerText = tickerText;

		NotificationManager nm = (NotificationManager) this_context
				.getSystemService(NOTIFICATION_SERVICE);

		if (nm == null) {
			ret = 1;
		} else {
			nm.notify(notif_id, notification);
		}

		return ret;
	}

	/**
	 * Returns 1 if no NotificationManager is available, otherwise 0 after cancelling that id.
	 */
	public static int cancelPushNotification(Context this_context, int notify_id) {
		int ret = 0;

		NotificationManager nm = (NotificationManager) this_context
				.getSystemService(NOTIFICATION_SERVICE);

		if (nm == null) {
			ret = 1;
		} else {
			nm.cancel(notify_id);
		}

		return ret;
	}

	/**
	 * rtc_mil_sec is wall-clock time in milliseconds since the epoch, and RTC_WAKEUP wakes the
	 * device when it fires. Always returns 0.
	 */
	public static int localPushNotification_delay(Context this_context, int notif_id,
			String title, String msg, int flags, int defaults, int icon, String wav,
			String tickerText, long rtc_mil_sec) {

		int ret = 0;

		Intent intent = new Intent(this_context, LocalPushNotificationActionReceiver.class);
		// A per-id action plus the id as request code keeps PendingIntents for different ids
		// distinct. With FLAG_UPDATE_CURRENT, scheduling the same id again updates the extras, and
		// the new alarm replaces the earlier one.
		intent.setAction("Chronicle" + notif_id);
		DebugUtil.Log.d("Unity", "===========localPushNotificationUTC : id " + notif_id + " wav: "
				+ wav +" action: "+ intent.getAction());

		intent.putExtra("EX_ID", notif_id);
		intent.putExtra("EX_TITLE", title);
		intent.putExtra("EX_MSG", msg);
		intent.putExtra("EX_FLAGS", flags);
		intent.putExtra("EX_DEFAULTS", defaults);
		intent.putExtra("EX_ICON", icon);
		intent.putExtra("EX_WAV", wav);
		intent.putExtra("EX_TICKER", tickerText);
		final int mode = PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent sender = PendingIntent.getBroadcast(this_context, notif_id, intent,
				mode);
		AlarmManager am = (AlarmManager) this_context.getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, rtc_mil_sec, sender);
		return ret;

	}
	
	public static int localPushNotification_cancel(Context this_context, int notif_id)
	{
		int ret = 0;
		
		// This must rebuild the same component, action and request code used for scheduling so the
		// PendingIntent matches; extras take no part in that match.
		Intent intent = new Intent(this_context, LocalPushNotificationActionReceiver.class);
		intent.setAction("Chronicle" + notif_id);
		PendingIntent sender = PendingIntent.getBroadcast(this_context, notif_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager)this_context.getSystemService(ALARM_SERVICE);
		// Returns 0 whether or not an alarm was pending for this id.
		am.cancel(sender);
		
		return ret;
	}
}
