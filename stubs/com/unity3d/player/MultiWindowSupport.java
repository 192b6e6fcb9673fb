/*
 * Stand-in for the Unity engine's multi-window helper: it remembers whether the activity was in
 * multi-window mode when it paused, and treats a window as resizable while it is in that mode.
 */
package com.unity3d.player;

import android.app.Activity;

public class MultiWindowSupport {
	private static boolean sSavedMultiWindowMode = false;

	public static boolean getAllowResizableWindow(Activity activity) {
		return activity.isInMultiWindowMode();
	}

	public static void saveMultiWindowMode(Activity activity) {
		sSavedMultiWindowMode = activity.isInMultiWindowMode();
	}

	public static boolean isMultiWindowModeChangedToTrue(Activity activity) {
		return !sSavedMultiWindowMode && activity.isInMultiWindowMode();
	}
}
