// Stand-in for Facebook SDK 3's FacebookAuthorizationException: a failed sign-in.
package com.facebook;

/**
 * Extends RuntimeException directly, not FacebookException.
 */
public class FacebookAuthorizationException extends RuntimeException {
	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
