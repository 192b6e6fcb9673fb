/*
 * Implements the AppGuardEventListener callbacks. Every nonzero onDetected code is sent to the
 * Unity object ChroEventCallback as the string argument of onDetected_And, and so are the
 * onError codes 5 and 9999; code 0, other errors and onEvent are ignored.
 */
package com.calvotor.chainchronicle;

import com.inca.security.AppGuard.AppGuardEventListener;
import com.unity3d.player.UnityPlayer;

public class GGM_LocalTrap implements AppGuardEventListener {
	@Override  public void onEvent(int event, byte[] data) { } 
	@Override	public void onDetected(int detected, byte[] data) {
		switch (detected) {			
		case 0:
		return ;
		}
		
		UnityPlayer.UnitySendMessage("ChroEventCallback", "onDetected_And", String.valueOf(detected));
		return ;
	}
	@Override public void onError(int error, byte[] data) { 
		switch (error) {
			case 5:
				onDetected(error, data);
				
				return ;
				
			case 9999:
				onDetected(error, data);
				
				return ;
			
		}
  }
}
