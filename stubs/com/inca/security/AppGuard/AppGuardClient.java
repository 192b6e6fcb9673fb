/*
 * Stand-in for the AppGuard anti-cheat client. The protection service is not here: the client
 * keeps the activity, the listener and the user id that the game hands it and detects nothing
 * by itself.
 */
package com.inca.security.AppGuard;

import android.app.Activity;

import com.inca.security.Exception.AppGuardException;

public class AppGuardClient {
	private final Activity mActivity;
	private final AppGuardEventListener mListener;
	private String mUserId;

	public AppGuardClient(Activity activity, AppGuardEventListener listener) throws AppGuardException {
		if (activity == null) {
			throw new AppGuardException("no activity");
		}
		mActivity = activity;
		mListener = listener;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}
}
