/*
 * Receives Firebase Cloud Messaging data messages and turns them into system notifications, and
 * offers static helpers to post, cancel and schedule notifications. onMessageReceived first checks
 * a push-enable flag in the player prefs store. It then takes the next notification ID, which
 * cycles from 1 to 5 and is kept in a per-package preferences file, resolves the icons and an
 * optional raw sound, and hands everything to pushNotification_sub. localPushNotification_delay
 * and localPushNotification_cancel build matching broadcast PendingIntents (same receiver class,
 * action and request code), which is how cancel finds the alarm that delay set.
 */
package com.calvotor.chainchronicle;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMIntentService extends FirebaseMessagingService {

    public static String GCM_SENDER_ID = "YOUR_SENDER_ID";
    /**
     * Key under which the last ID used is stored, so that each new push takes the next of five
     * slots.
     */
    public static String NOTIFY_ID_KEY = "NOTIFY_ID";
    /**
     * Key read from the player prefs store: 0 suppresses every remote notification, while any
     * other value, or no value, allows them.
     */
    public static String PUSH_ENABLE_KEY = "PushEnable";

    /**
     * implemented Handler Methods
     * -----------------------------------------------------------------------------------------*/
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Messages with no data payload are ignored, so a notification-only message is never shown
        // by this code.
        if(data == null || data.isEmpty()) {
            return;
        }

        // The flag is read with getInt, so it must have been stored as an int.
        String playerPrefsName = getPackageName() + ".v2.playerprefs";
        SharedPreferences playerPrefs = getSharedPreferences(playerPrefsName, Context.MODE_PRIVATE);
        int pushEnable = playerPrefs.getInt(PUSH_ENABLE_KEY, 1);
        if(pushEnable == 0) {
            return;
        }

        String packageName = getPackageName();
        SharedPreferences pref = getSharedPreferences(packageName, Context.MODE_PRIVATE);

        remoteMessage.getMessageType();

        String msg = data.get("alert");
        String sound = data.get("sound");
        boolean isUseSound = false;
        // An empty string counts as no sound.
        if ((sound != null) && !sound.equals("")) isUseSound = true;
        final String notifySound = sound;

        // A stored value of 0 or no value gives 1, and a stored 5 gives 6, which wraps to 1. IDs
        // therefore run from 1 to 5, and a sixth push replaces the first.
        int notifyID = pref.getInt(NOTIFY_ID_KEY, 0) + 1;
        if (notifyID > 5) notifyID = 1;

        Resources resources = getResources();
        int iconSmall = resources.getIdentifier("ic_small", "raw", packageName);
        int iconLarge = resources.getIdentifier("app_icon", "drawable", packageName);

        boolean isNoticeVisible = true;
        // The notice counts as visible only when MainActivity.instance exists and its isActive()
        // returns true.
        if (MainActivity.instance == null || !MainActivity.instance.isActive()) {
            isNoticeVisible = false;
        }

        // While the app is active, a requested sound is dropped and the notification stays silent.
        if (isUseSound && isNoticeVisible) {
            isUseSound = false;
        }

        int flags = NotificationCompat.FLAG_AUTO_CANCEL;
        // Every defaults bit except DEFAULT_SOUND is set, so a notification without a custom sound
        // makes no default sound.
        int defaults = ~Notification.DEFAULT_SOUND;
        if (isUseSound) {
            int resId = resources.getIdentifier(notifySound, "raw", packageName);
            // A name with no matching raw resource falls back to DEFAULT_ALL, which plays the
            // system sound, and no sound name is passed on. For example, sound "x" with no raw
            // resource named x gives defaults DEFAULT_ALL and a null sound argument.
            if (resId == 0) {
                isUseSound = false;
                defaults	= Notification.DEFAULT_ALL;
            }
        }

        // mid, if present, is carried in the tap intent to MainActivity.
        String mid = data.get("mid");
        pushNotification_sub(
                getApplicationContext(),
                notifyID,
                "チェインクロニクル",
                msg,
                "Default",			// チャネルID
                flags,				// 通知をタップした時の挙動
                defaults,			// 通知を出すときの通知音
                iconLarge,			// 大アイコンのリソースid
                iconSmall,			// 小アイコンのリソースid
                isUseSound ? notifySound : null,// 通知音を鳴らす場合のwav名(拡張子不要)
                "新規メッセージがあります",
                mid			// mid
        );

        // 送信のidをpreferenceに設定
        SharedPreferences.Editor editor = pref.edit();

        // The ID is saved only after the notification is posted; commit writes synchronously, so
        // the next message reads the updated value.
        editor.putInt(NOTIFY_ID_KEY, notifyID);
        editor.commit();
    }

	/**
	 * プッシュ通知（表示）
	 * @param context : Context
	 * @param notificationID : Notification ID
	 * @param title : タイトル
	 * @param text : メッセージ
	 * @param channelID : チャンネルID
	 * @param flags : フラグ
	 * @param defaults : フラグ
	 * @param large : アイコン(大)
	 * @param small : アイコン(小)
	 * @param sound : 通知音
	 * @param ticker : ティッカー
	 * @param mid : mid
	 */
	public static int pushNotification_sub(Context context, int notificationID, String title, String text, String channelID, int flags, int defaults, int large, int small, String sound, String ticker, String mid) {
		Resources resources = context.getResources();
		int ret = 0;
		NotificationCompat.Builder builder;
		Intent i = new Intent(context, MainActivity.class);

        // The extra is true only when MainActivity.instance is null at the moment of posting, not
        // at the moment of the tap.
        i.putExtra("notification", MainActivity.instance == null);
        if(mid != null) {
            i.putExtra("mid", mid);
        }

        // The notification id is the request code and the extras are updated, so each tap opens
        // with its own message; FLAG_IMMUTABLE is mandatory for PendingIntents on API 31 and up.
        PendingIntent pi = PendingIntent.getActivity(context, notificationID, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder = new NotificationCompat.Builder(context, channelID);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentIntent(pi);
		builder.setSmallIcon(small);
		builder.setTicker(ticker);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
		bigTextStyle.bigText(text);

		// decodeResource yields null when the id can't be decoded, and the large icon is then
		// simply left unset.
		Bitmap largeIcon = BitmapFactory.decodeResource(resources, large);
	    if(largeIcon != null){
	    	builder.setLargeIcon(largeIcon);
	    }

		if (sound != null) {
			// The name is looked up again under a fixed package and then played through an
			// android.resource URI built from the same name, so it has to be a raw resource name
			// without an extension.
			int resId = resources.getIdentifier(sound, "raw", "com.calvotor.chainchronicle");
			if (resId != 0) {
				builder.setSound(Uri.parse("android.resource://com.calvotor.chainchronicle/raw/" + sound));
			}
		}

		// This style replaces the BigTextStyle bound to the builder above and adds the title as
		// the expanded title.
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(title));
		builder.setDefaults(defaults);

		Notification notification = builder.build();
		// Assigning the field overwrites every flag that build() set rather than adding to them;
		// with FLAG_AUTO_CANCEL, tapping the notification dismisses it.
		notification.flags = flags;

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.notify(notificationID, notification);
		} else {
			// The method returns 0 once the notification is posted, or 1 when no
			// NotificationManager is available.
			ret = 1;
		}

		return ret;
	}


	/**
	 * プッシュ通知（キャンセル）
	 * @param context : Context
	 * @param notificationID : Notification ID
	 */
	public static int cancelPushNotification(Context context, int notificationID) {
		int ret = 0;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			ret = 1;
		} else {
			manager.cancel(notificationID);
		}
		return ret;
	}


	/**
	 * プッシュ通知（遅延表示）
	 * @param ctx : Context
	 * @param ID : Alarm ID
	 * @param Title : タイトル
	 * @param Msg : メッセージ
	 * @param Channel : チャンネルID
	 * @param flags : フラグ
	 * @param defaults : フラグ
	 * @param largeIcon : アイコン(大)
	 * @param smallIcon : アイコン(小)
	 * @param wav : 通知音
	 * @param ticker : ティッカー
	 * @param DelayMilliseconds : 表示する時刻(エポックミリ秒)
	 */
	public static int localPushNotification_delay(Context ctx, int ID, String Title, String Msg, String Channel, int flags, int defaults, int largeIcon, int smallIcon, String wav, String ticker, long DelayMilliseconds) {

		// 一般のBroadcastReceiverを動作させる設定にするじょ
		Intent intent = new Intent(ctx, LocalPushNotificationActionReceiver.class);
		// 全ての識別子は文字列で行う
		intent.setAction("Chronicle" + ID);
		// The action "Chronicle"+ID together with request code ID makes each alarm's PendingIntent
		// distinct per ID; the extras carry what the receiver needs to build the notification
		// later.
		intent.putExtra("EX_ID", ID);  
		intent.putExtra("EX_TITLE", Title);
		intent.putExtra("EX_MSG", Msg);
		intent.putExtra("EX_CHANNEL", Channel);
		intent.putExtra("EX_FLAGS", flags);
		intent.putExtra("EX_DEFAULTS", defaults);
		intent.putExtra("EX_ICON", smallIcon);
		intent.putExtra("EX_ICONL", largeIcon);
		intent.putExtra("EX_WAV", wav);
		intent.putExtra("EX_TICKER", ticker);

		// FLAG_UPDATE_CURRENT lets a reschedule of the same ID swap in the new extras.
		// AlarmManager.set also replaces any earlier alarm for an equal PendingIntent, so each ID
		// holds at most one pending alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast( ctx, ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP treats the value as an absolute wall-clock time in epoch milliseconds and
		// wakes the device. set is inexact on newer releases, so delivery can come late.
		alarmManager.set(AlarmManager.RTC_WAKEUP, DelayMilliseconds, pendingIntent);

		return 0;
	}


	/**
	 * プッシュ通知（遅延キャンセル）
	 * @param ctx : Context
	 * @param ID : Alarm ID
	 */
	public static int localPushNotification_cancel(Context ctx, int ID) {

		// localPushNotification_delayで登録したIDに基づいて通知設定を確認する
		Intent intent = new Intent(ctx, LocalPushNotificationActionReceiver.class);
		// setActionの対する引数は、このAPK内でユニークな文字列なら何でも構わない
		intent.setAction("Chronicle" + ID);

		// PendingIntent の idは通知ごとに異なっていれば良い
		PendingIntent pendingIntent = PendingIntent.getBroadcast( ctx, ID , intent ,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		// Matching compares the action, the component and the request code but not the extras, so
		// this bare intent finds the alarm scheduled under the same ID.
		alarmManager.cancel(pendingIntent);

		return 0;
	}
}
