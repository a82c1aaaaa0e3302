/*
 * String tests that accept null, and a stream reader. isStringEmpty treats blanks as text, while
 * isEmpty trims first, so "  " is empty only for isEmpty.
 */
package com.almevia.twoqueens.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class StringUtils {

	private StringUtils() {
	}

	/**
	 * True for null or "".
	 */
	public static boolean isStringEmpty(String string) {
		return string == null || string.length() == 0;
	}

	/**
	 * True for null, "" or text of blanks only, as a form field the user left empty.
	 */
	public static boolean isEmpty(String string) {
		return string == null || string.trim().length() == 0;
	}

	/**
	 * Returns string, or safeString when string is null or "".
	 */
	public static String getSafeString(String string, String safeString) {
		// Built on isStringEmpty, so "  " is returned unchanged.
		return isStringEmpty(string) ? safeString : string;
	}

	/**
	 * Reads the whole stream as UTF-8 text. The stream is not closed.
	 */
	public static String convertStreamToString(InputStream inputStream) throws IOException {
		StringBuilder builder = new StringBuilder();
		// The charset is named rather than left to the device default. The reader joins multi-byte
		// characters that are split across buffer reads.
		Reader reader = new InputStreamReader(inputStream, "UTF-8");
		char[] buffer = new char[4096];
		int read;
		while ((read = reader.read(buffer)) != -1) {
			builder.append(buffer, 0, read);
		}
		return builder.toString();
	}
}
