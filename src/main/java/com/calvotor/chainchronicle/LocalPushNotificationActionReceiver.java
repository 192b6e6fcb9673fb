/*
 * Rebuilds a notification from a broadcast's extras and passes every field to
 * FCMIntentService.pushNotification_sub, which does the actual posting.
 */
package com.calvotor.chainchronicle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LocalPushNotificationActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getAction();
		// The sender must attach extras; every read below assumes bundle is non-null.
		Bundle bundle = intent.getExtras();

		// Absent int keys read as 0 and absent string keys as null, per Bundle's defaults.
		int id = bundle.getInt("EX_ID");
		String title = bundle.getString("EX_TITLE");
		String msg = bundle.getString("EX_MSG");
		String channelId = bundle.getString("EX_CHANNEL");
		int flags = bundle.getInt("EX_FLAGS");
		int defaults = bundle.getInt("EX_DEFAULTS");
		int icon = bundle.getInt("EX_ICON");
		int iconl = bundle.getInt("EX_ICONL");
		String wav = bundle.getString("EX_WAV");
		String ticker = bundle.getString("EX_TICKER");

		// iconl is passed before icon; keep this order in step with pushNotification_sub's
		// parameters.
		FCMIntentService.pushNotification_sub(
				context,
				id,
				title,
				msg,
				channelId,
				flags,
				defaults,
				iconl,
				icon,
				wav,
				ticker,
                bundle.getString("mid")
		);
	}
}
