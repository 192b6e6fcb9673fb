/*
 * Static helpers for cancelling posted notifications and for scheduling or cancelling delayed
 * local notifications through AlarmManager. The scheduling and cancel methods build the same
 * actions, request codes and extras as their counterparts in FCMIntentService, so an alarm set
 * through either class can be cancelled through the other. Notification only calls
 * MainActivity.ntv1_dump.
 */
package com.calvotor.chainchronicle;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class FCMPlugin {
	private static MainActivity inner_instance0;
	private static MainActivity inner_instance1;
	private static MainActivity inner_instance2;
	
    public static void Notification(Map<String, String> data) {
		MainActivity.ntv1_dump();
		return;
    }
    
	/**
	 * プッシュ通知（キャンセル）
	 * @param context : Context
	 * @param notificationID : Notification ID
	 */
	public static int cancelPushNotification(Context context, int notificationID) {
		// The method returns 1 when no NotificationManager is available; otherwise it cancels the
		// ID and returns 0.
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
		// The small icon travels under EX_ICON and the large icon under EX_ICONL, the reverse of
		// the parameter order.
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

		// Request code ID with FLAG_UPDATE_CURRENT means that rescheduling the same ID swaps in
		// the new extras instead of keeping the old ones.
		PendingIntent pendingIntent = PendingIntent.getBroadcast( ctx, ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The time is absolute epoch milliseconds, so a time already in the past fires the alarm
		// at once.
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
		// Cancel works only when ID equals the one scheduled, because the action and the request
		// code are both derived from it.
		alarmManager.cancel(pendingIntent);

		return 0;
	}
	
	public static void push_sub()
	{
		
	}
	
}
