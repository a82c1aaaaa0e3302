/*
 * Gives Robolectric tests a simulated device and helpers to drive screens. Before every test it
 * restarts the stub server and sets a GPS location. Screen starts the app makes are drained from
 * Robolectric into the shared started queue, so nextStarted hands them out oldest first. waitFor,
 * launch and click all idle the main looper so posted work runs before the next check. signIn
 * chains these: it fills the login form, follows the start to the main screen and waits for the
 * stored user record.
 */
package com.almevia.twoqueens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.almevia.twoqueens.activity.loginmanager.LoginManagerActivity;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;

import org.junit.Before;
import stubs.StubServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start command: the stub server, the device's
 * location, and following the screens the app opens.
 */
public abstract class AppTestBase {
	/** Device location: central Lisbon, beside the seed users who share theirs. */
	public static final double DEVICE_LAT = 38.7215, DEVICE_LNG = -9.1400;

	/**
	 * Runs before each test of every subclass. The static started queue is cleared here because it
	 * would otherwise carry unfollowed starts from one test into the next.
	 */
	@Before
	public void setUpDevice() {
		StubServer.start();
		StubServer.reset();
		started.clear();
		setDeviceLocation(DEVICE_LAT, DEVICE_LNG);
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void setDeviceLocation(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// The fix is stamped with the current time, so it reads as just taken.
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled as well as given a fix, so code looking for an enabled GPS
		// provider finds one.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Runs the main looper until the condition holds, letting background work finish. */
	protected static void waitFor(BooleanSupplier condition) {
		// Fifteen-second deadline. The condition is checked after each idle, so a condition that
		// already holds returns on the first pass.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The short sleep gives background threads time to post their results before the
				// next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets background work run for a while, for cases where nothing is expected to happen. */
	protected static void settle() {
		// Unlike waitFor, this always runs the full 1.5 seconds, which suits checks that something
		// did not happen.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Holds starts already taken from Robolectric but not yet handed out, oldest at the head.
	 */
	private static final ArrayDeque<Intent> started = new ArrayDeque<>();

	/** The oldest screen start not yet followed (Robolectric hands the newest first). */
	protected static Intent nextStarted() {
		List<Intent> newest = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Inserting at index 0 reverses Robolectric's order. Starts A then B arrive as B, A
			// and end up as [A, B], so A is returned now and B waits for the next call.
			newest.add(0, intent);
		}
		started.addAll(newest);
		// Returns null when nothing is queued or pending.
		return started.poll();
	}

	protected static Intent waitForStarted() {
		// A one-element array carries the found intent out of the lambda, which can only capture
		// effectively final locals.
		final Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = nextStarted()) != null);
		return found[0];
	}

	/** Starts the screen an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) {
		try {
			// The activity class is looked up from the intent's component name, so the intent must
			// be explicit.
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup drives the activity through create, start and resume with the intent attached.
			T activity = Robolectric.buildActivity(screen, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static <T extends Activity> T launchNext(Class<T> expected) {
		Intent intent = waitForStarted();
		// Compares class names before launching, so a wrong screen fails as a mismatch rather than
		// as a cast error.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return launch(intent);
	}

	protected static Intent intentFor(Class<? extends Activity> screen) {
		return new Intent(app(), screen);
	}

	/** The text of the newest toast, custom or plain. */
	protected static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		if (toast.getView() != null) {
			// A custom toast has its own view, so its text is read from the text view inside it.
			return ((TextView) toast.getView().findViewById(R.id.toast_custom_tvText)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String loadedUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A missing id fails here rather than as a null pointer on the click.
		assertNotNull(view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in through the login screen with a seed account and follows it to the main screen. */
	protected static MainActivity signIn(String email, String password) {
		LoginManagerActivity login = Robolectric.buildActivity(LoginManagerActivity.class).setup().get();
		type(login, R.id.activity_loginmanager_edtEmail, email);
		type(login, R.id.activity_loginmanager_edtPassword, password);
		click(login, R.id.activity_loginmanager_btnSignIn);
		MainActivity main = launchNext(MainActivity.class);
		// The main screen is returned only once the stored user record is non-empty, since that
		// record may be written after the start.
		waitFor(() -> !SharedPreferenceUtils.getUserInfoJSONFromPref(app()).isEmpty());
		return main;
	}

	/** Every text a screen shows, in view order. */
	public static List<String> textsOf(View view) {
		List<String> texts = new ArrayList<>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// Returning before recursing skips whole hidden subtrees, INVISIBLE as well as GONE.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if ((text == null || text.length() == 0) && ((TextView) view).getHint() != null) {
				// An empty field shows its hint in brackets, so input fields still appear in the
				// list.
				text = "[" + ((TextView) view).getHint() + "]";
			}
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children come after their parent's own text, giving depth-first order.
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
