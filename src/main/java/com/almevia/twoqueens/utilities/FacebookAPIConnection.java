/*
 * Supplies the fixed list of Facebook read permissions for login.
 */
package com.almevia.twoqueens.utilities;

import java.util.Arrays;
import java.util.List;

public class FacebookAPIConnection {

	private FacebookAPIConnection() {
	}

	/**
	 * Read permissions asked at Facebook login: the email and birthday that fill in a new
	 * profile.
	 */
	public static List<String> getListPermission() {
		// Arrays.asList gives a fixed-size list, so callers cannot add to it.
		return Arrays.asList("email", "user_birthday");
	}
}
