/*
 * Stand-in for the old GCM client's GCMBaseIntentService: an IntentService that hands GCM's
 * registration and message intents to the four callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (intent.getStringExtra("error") != null) {
			onError(context, intent.getStringExtra("error"));
		} else if (intent.getStringExtra("unregistered") != null) {
			onUnregistered(context, intent.getStringExtra("unregistered"));
		} else if (intent.getStringExtra("registration_id") != null) {
			onRegistered(context, intent.getStringExtra("registration_id"));
		}
	}
}
