// Stand-in for Facebook SDK 3's FacebookOperationCanceledException: a sign-in the user cancelled.
package com.facebook;

/**
 * Extends RuntimeException directly, not FacebookException.
 */
public class FacebookOperationCanceledException extends RuntimeException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
