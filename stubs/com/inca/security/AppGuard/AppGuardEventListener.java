/*
 * Stand-in for the AppGuard anti-cheat client's listener of events, detections and errors.
 */
package com.inca.security.AppGuard;

public interface AppGuardEventListener {
	void onEvent(int event, byte[] data);

	void onDetected(int detected, byte[] data);

	void onError(int error, byte[] data);
}
