/*
 * Receives a local notification broadcast, reads the notification fields from the intent's extras
 * and passes them to FCMIntentService.pushNotification_sub.
 */
package net.cynoro.chainchronicleTW;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import com.calvotor.chainchronicle.FCMIntentService;

/**
 * Local Push notification receiver
 *
 * @see android.content.BroadcastReceiver
 */
public class LocalPushNotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseBundle extra = intent.getExtras();

        int id = extra.getInt("EX_ID");
        String title = extra.getString("EX_TITLE");
        String message = extra.getString("EX_MSG");
        String channel = extra.getString("EX_CHANNEL");
        int flags = extra.getInt("EX_FLAGS");
        int defaults = extra.getInt("EX_DEFAULTS");
        int small_icon = extra.getInt("EX_ICON");
        int large_icon = extra.getInt("EX_ICONL");
        String wav = extra.getString("EX_WAV");
        String ticker = extra.getString("EX_TICKER");
        String mid = extra.getString("mid");

        // Int extras that are missing arrive as 0 and missing strings as null; large_icon is
        // passed in the argument position before small_icon.
        FCMIntentService.pushNotification_sub(context, id, title, message, channel, flags, defaults, large_icon, small_icon, wav, ticker, mid);
    }
}
