/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer). The engine itself
 * is not here: this is a plain FrameLayout that keeps the calls an activity makes on its player
 * and logs every UnitySendMessage, so the start and the tests can read what the game would get.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	/** Log tag of every message sent to the game. */
	public static final String TAG = "UnityPlayer";

	/** The activity that hosts the player; Java code that the game calls reads it. */
	public static Activity currentActivity;

	private final IUnityPlayerLifecycleEvents mLifecycleEvents;
	private final Bundle mSettings = new Bundle();

	public UnityPlayer(Context context) {
		this(context, null);
	}

	public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
		super(context);
		if (context instanceof Activity) {
			currentActivity = (Activity) context;
		}
		mLifecycleEvents = lifecycleEvents;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/** Sends a message to a method of a game object; the engine is absent, so it is logged. */
	public static void UnitySendMessage(String object, String method, String arg) {
		Log.i(TAG, object + "." + method + "(" + arg + ")");
	}

	public Bundle getSettings() {
		return mSettings;
	}

	public void init(int glesMode, boolean trueColor) {
	}

	public View getView() {
		return this;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void quit() {
		if (mLifecycleEvents != null) {
			mLifecycleEvents.onUnityPlayerQuitted();
		}
	}

	public void destroy() {
		quit();
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public boolean injectEvent(InputEvent event) {
		return false;
	}

	public void lowMemory() {
	}

	public void newIntent(Intent intent) {
	}
}
