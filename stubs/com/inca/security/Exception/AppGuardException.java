/*
 * Stand-in for the AppGuard anti-cheat client's exception.
 */
package com.inca.security.Exception;

public class AppGuardException extends Exception {
	public AppGuardException(String message) {
		super(message);
	}
}
