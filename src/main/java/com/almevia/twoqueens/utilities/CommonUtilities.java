/*
 * Static helpers for dates, app data, the WebView user agent and view visibility. All date parsing
 * goes through parseStrict, which builds a new non-lenient US-locale SimpleDateFormat for each
 * call and requires the whole string to be used. So convertDateFormat, parseDateToCalendar and
 * toCalendar reject the same input and differ only in how they report it: the original text, time
 * 0 or a ParseException.
 */
package com.almevia.twoqueens.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonUtilities {

	/** The app's date form, e.g. "01/01/1990" */
	public static final String DATE_FORMAT = "dd/MM/yyyy";

	/** Facebook's full birthday form, e.g. "12/31/1990" */
	public static final String FACEBOOK_DATE_FORMAT = "MM/dd/yyyy";

	private CommonUtilities() {
	}

	/**
	 * Deletes what the app keeps on the device: preferences, caches, files and databases. The
	 * native library folder is left alone.
	 */
	public static void clearApplicationData(Context context) {
		// Cleared through the editor as well, since the in-memory copy would otherwise outlive the
		// deleted file.
		SharedPreferenceUtils.getDefaultSharePreferences(context).edit().clear().commit();

		// The cache directory's parent is the app's data directory, so every sibling of the cache,
		// such as shared_prefs, files and databases, is deleted.
		File applicationDirectory = context.getCacheDir().getParentFile();
		for (String child : applicationDirectory.list()) {
			// Only the top-level entry named lib is skipped; a lib further down is deleted.
			if (!child.equals("lib")) {
				deleteFile(new File(applicationDirectory, child));
			}
		}
	}

	/**
	 * Depth first, because File.delete fails on a directory that is not empty. The result reports
	 * only this file, not its children.
	 */
	private static boolean deleteFile(File file) {
		if (file.isDirectory()) {
			for (String child : file.list()) {
				deleteFile(new File(file, child));
			}
		}
		return file.delete();
	}

	/**
	 * Turns a Facebook birthday "MM/dd/yyyy" into "dd/MM/yyyy", e.g. "12/31/1990" gives
	 * "31/12/1990". Text in any other form, such as a birthday without a year, is returned as it
	 * is.
	 */
	public static String convertDateFormat(String facebookDate) {
		Date date = parseStrict(facebookDate, FACEBOOK_DATE_FORMAT);
		if (date == null) {
			return facebookDate;
		}
		return newDateFormat(DATE_FORMAT).format(date);
	}

	/**
	 * Formats a date with a 1-based month, e.g. (1990, 1, 5) gives "05/01/1990".
	 */
	public static String getDateString(int year, int month, int day) {
		// Plain number formatting, so nothing is checked: (1990, 13, 40) gives "40/13/1990".
		return String.format(Locale.US, "%02d/%02d/%04d", day, month, year);
	}

	public static String getDateStringFromMillis(long millis) {
		// Formats in the device's default time zone, so a birthday stored as local midnight reads
		// back as the same day.
		return newDateFormat(DATE_FORMAT).format(new Date(millis));
	}

	/**
	 * Parses "dd/MM/yyyy" at midnight local time. Text that does not parse gives a Calendar at
	 * time 0, which callers store as "no birthday".
	 */
	public static Calendar parseDateToCalendar(String dateString) {
		Calendar calendar = Calendar.getInstance();
		Date date = parseStrict(dateString, DATE_FORMAT);
		// Example: "31/12/1990" gives local midnight of that day, while "1990-12-31" gives the
		// epoch.
		calendar.setTimeInMillis(date != null ? date.getTime() : 0);
		return calendar;
	}

	/**
	 * Parses "dd/MM/yyyy"; other text throws ParseException.
	 */
	public static Calendar toCalendar(String dateString) throws ParseException {
		Date date = parseStrict(dateString, DATE_FORMAT);
		if (date == null) {
			throw new ParseException("Unparseable date: " + dateString, 0);
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * The WebView's own user agent with this app's package and version added, so pages can tell
	 * they are shown inside the app.
	 */
	public static String getUserAgentString(Context context, WebView webView) {
		String userAgent = webView.getSettings().getUserAgentString();
		String versionName = "";
		try {
			// If the lookup fails the version stays empty, and the added part ends with a bare
			// "/".
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return userAgent + " " + context.getPackageName() + "/" + versionName;
	}

	public static void setViewGone(View view) {
		view.setVisibility(View.GONE);
	}

	public static void setViewInvisible(View view) {
		view.setVisibility(View.INVISIBLE);
	}

	public static void setViewVisible(View view) {
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * SimpleDateFormat keeps state while it parses, so a new one for each call lets these helpers
	 * run on any thread.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat newDateFormat(String pattern) {
		// Locale.US keeps the digits and fields in ASCII whatever the device language is.
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
		// Non-lenient mode rejects out-of-range fields such as day 31 of February instead of
		// rolling them over into March.
		dateFormat.setLenient(false);
		return dateFormat;
	}

	/**
	 * Null unless the whole text matches the pattern, e.g. "31/02/1990" and "01/01/1990 extra"
	 * both fail.
	 */
	private static Date parseStrict(String dateString, String pattern) {
		ParsePosition position = new ParsePosition(0);
		Date date = newDateFormat(pattern).parse(dateString, position);
		// parse with a ParsePosition stops at the first character it cannot use and leaves the
		// rest, so the index check is what catches trailing text.
		if (date == null || position.getIndex() != dateString.length()) {
			return null;
		}
		return date;
	}
}
