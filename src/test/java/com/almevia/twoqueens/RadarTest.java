/*
 * Exercises the radar map screen under Robolectric with native graphics, so the cluster icons are
 * really drawn and their pixels can be compared. Tests reach RadarActivity either from the
 * Dashboard's Radar tab once a location is stored, or directly after removing the stored location.
 * They then wait until the map holds two markers, one single user and one cluster of four. Dialogs
 * are reached through ShadowDialog's latest dialog. The stub server keeps the location each user
 * sent, and the tests read it back to see which coordinates were uploaded.
 */
package com.almevia.twoqueens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.almevia.twoqueens.activity.dashboard.DashboardActivity;
import com.almevia.twoqueens.activity.radar.RadarActivity;
import com.almevia.twoqueens.activity.userprofile.UserProfileActivity;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.almevia.twoqueens.utilities.TransparentProgressDialog;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.StubServer;

/** J12 the radar map, from the Radar tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarTest extends AppTestBase {

	/**
	 * Takes the extended map from the fragment in the radar map container, through the
	 * androidmapsextensions SupportMapFragment.
	 */
	private static GoogleMap mapOf(RadarActivity radar) {
		return ((SupportMapFragment) radar.getSupportFragmentManager()
				.findFragmentById(R.id.activity_radar_mapfragment)).getExtendedMap();
	}

	/** Opens the Radar tab once the Dashboard has sent and stored the device's location. */
	private static RadarActivity radarTab(DashboardActivity dashboard) {
		// Waits until the dashboard has stored a location in preferences, so the radar always
		// opens in the stored-location case.
		waitFor(() -> SharedPreferenceUtils.getCurrentLocationFromPref(app()) != null);
		WebScreensTest.tap(dashboard, R.id.tabbar_ibRadar);
		return launch(new Intent(app(), RadarActivity.class));
	}

	/**
	 * Sorts the titles so the assertion can compare them with a fixed alphabetical list whatever
	 * order the cluster returns its markers in.
	 */
	private static List<String> titles(List<Marker> markers) {
		List<String> titles = new ArrayList<>();
		for (Marker marker : markers) {
			titles.add(marker.getTitle());
		}
		Collections.sort(titles);
		return titles;
	}

	/**
	 * Returns the first marker whose isCluster matches the flag, and throws AssertionError when
	 * none does. With one single marker and one cluster on the map, each flag picks exactly one.
	 */
	private static Marker only(GoogleMap map, boolean cluster) {
		for (Marker marker : map.getMarkers()) {
			if (marker.isCluster() == cluster) {
				return marker;
			}
		}
		throw new AssertionError("no " + (cluster ? "cluster" : "marker"));
	}

	@Test
	public void storedLocationListsOtherUsersClusteredNearby() {
		RadarActivity radar = radarTab(WebScreensTest.dashboard());
		GoogleMap map = mapOf(radar);
		waitFor(() -> map.getMarkers().size() == 2);
		// The camera must be centred on the device latitude at zoom 15.
		assertEquals(DEVICE_LAT, map.getCameraTarget().latitude, 1e-9);
		assertEquals(15f, map.getCameraZoom(), 0f);

		Marker porto = only(map, false);
		assertEquals("Elena Sousa", porto.getTitle());
		Marker lisbon = only(map, true);
		assertEquals(List.of("Beatriz Lopes", "Clara Nunes", "Graca Pinto", "Helena Costa"), titles(lisbon.getMarkers()));
		assertNotNull(lisbon.getIcon().getBitmap());

		lisbon.showInfoWindow();
		TextView names = (TextView) map.getInfoWindowView()
				.findViewById(R.id.marker_infowindow_userprofile_cluster_tvTitle);
		// The cluster's info window lists the first three sorted names, then "and 1 more..." for
		// the fourth.
		assertEquals("Beatriz Lopes\nClara Nunes\nGraca Pinto\nand 1 more...", names.getText().toString());
		map.clickInfoWindow(lisbon);
		// Clicking the cluster's info window must zoom in past 15.
		assertTrue(map.getCameraZoom() > 15f);

		porto.showInfoWindow();
		assertEquals("Elena Sousa", ((TextView) map.getInfoWindowView()
				.findViewById(R.id.marker_infowindow_userprofile_tvTitle)).getText().toString());
		// Clicking a single user's info window must start UserProfileActivity with that user's id,
		// 5, under user.id.
		map.clickInfoWindow(porto);
		Intent profile = nextStarted();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(5, IntentManagerUtils.getBundleValue(profile).getInt("user.id"));
	}

	/**
	 * Signs in and checks that MainActivity finished. It then removes LOCATION with commit, so the
	 * value is gone before RadarActivity reads preferences.
	 */
	private static RadarActivity radarWithoutStoredLocation() {
		MainActivity main = signIn("amelia@example.com", "amelia-pass1");
		assertTrue(main.isFinishing());
		SharedPreferenceUtils.getDefaultSharePreferences(app()).edit().remove(SharedPreferenceUtils.LOCATION).commit();
		return launch(new Intent(app(), RadarActivity.class));
	}

	@Test
	public void withoutStoredLocationOkSendsItThenLists() {
		// The device reports 38.7230. After OK, both the stub server and preferences must hold
		// that value.
		setDeviceLocation(38.7230, -9.1395);
		RadarActivity radar = radarWithoutStoredLocation();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.activity_radar_dialog_title_ask_to_send_location),
				((TextView) ask.findViewById(R.id.common_dialog_ok_cancel_tvTitle)).getText().toString());
		ask.findViewById(R.id.common_dialog_ok_cancel_btnOK).performClick();
		Dialog sending = ShadowDialog.getLatestDialog();
		// A TransparentProgressDialog must show while the location is sent, and must be gone once
		// the markers have arrived.
		assertTrue(sending instanceof TransparentProgressDialog && sending.isShowing());
		waitFor(() -> mapOf(radar).getMarkers().size() == 2);
		assertFalse(sending.isShowing());
		assertEquals(38.7230, StubServer.location(1)[0], 1e-9);
		assertEquals(38.7230, SharedPreferenceUtils.getCurrentLocationFromPref(app()).latitude, 1e-9);
	}

	@Test
	public void withoutStoredLocationCancelListsAnyway() {
		RadarActivity radar = radarWithoutStoredLocation();
		ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_ok_cancel_btnCancel).performClick();
		waitFor(() -> mapOf(radar).getMarkers().size() == 2);
		// After Cancel nothing is sent: the server keeps 38.7223 for user 1 and preferences still
		// hold no location, yet the markers load anyway.
		assertEquals(38.7223, StubServer.location(1)[0], 1e-9);
		assertEquals(null, SharedPreferenceUtils.getCurrentLocationFromPref(app()));
	}

	@Test
	public void serverWithoutTheLocationAsksAgain() {
		signIn("flora@example.com", "flora-pass6");
		// This account's location is stored on the device but not on the server, so the ask dialog
		// must appear even though preferences hold a location.
		SharedPreferenceUtils.storeCurrentLocationToPref(app(), DEVICE_LAT, DEVICE_LNG);
		RadarActivity radar = launch(new Intent(app(), RadarActivity.class));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_ok_cancel_btnOK).performClick();
		waitFor(() -> mapOf(radar).getMarkers().size() == 2);
		assertEquals(DEVICE_LAT, StubServer.location(6)[0], 1e-9);
	}

	@Test
	public void serverWithoutTheLocationAndCancelFetchesOnceMore() {
		signIn("flora@example.com", "flora-pass6");
		SharedPreferenceUtils.storeCurrentLocationToPref(app(), DEVICE_LAT, DEVICE_LNG);
		launch(new Intent(app(), RadarActivity.class));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_ok_cancel_btnCancel).performClick();
		settle();
		// Counts "code: 404" lines under the log tag "justtest". Two of them mean that the failing
		// request was made again after Cancel.
		long notFound = ShadowLog.getLogsForTag("justtest").stream().filter(log -> "code: 404".equals(log.msg)).count();
		assertEquals(2, notFound);
	}

	@Test
	public void ownUserIsLeftOut() {
		RadarActivity radar = radarTab(WebScreensTest.dashboard());
		waitFor(() -> mapOf(radar).getMarkers().size() == 2);
		// Replaces the signed-in profile in USER_INFO with the user whose id is "2". The
		// relaunched radar must then leave that user out of the cluster.
		String beatriz = "{\"id\":\"2\",\"name\":\"Beatriz Lopes\",\"about\":\"\",\"photo\":\"\",\"email\":\"b@example.com\","
				+ "\"address\":\"\",\"region\":\"\",\"phone\":\"\",\"shareLocation\":true,\"dob\":\"0\"}";
		SharedPreferenceUtils.getDefaultSharePreferences(app()).edit()
				.putString(SharedPreferenceUtils.USER_INFO, beatriz).commit();
		RadarActivity again = launch(new Intent(app(), RadarActivity.class));
		waitFor(() -> mapOf(again).getMarkers().size() == 2);
		assertFalse(titles(only(mapOf(again), true).getMarkers()).contains("Beatriz Lopes"));
	}

	@Test
	public void clusterIconShowsTheCountOnASpotChosenBySize() {
		RadarActivity radar = radarTab(WebScreensTest.dashboard());
		ClusterOptionsProvider provider = mapOf(radar).getClustering().getClusterOptionsProvider();
		// Counts 5, 50, 150 and 250 are paired with spots 1, 2, 3 and 3 through Math.min(i, 2), so
		// every count above the last threshold keeps the largest spot.
		int[] spots = {R.drawable.marker_spot_1, R.drawable.marker_spot_2, R.drawable.marker_spot_3};
		int[] counts = {5, 50, 150, 250};
		for (int i = 0; i < counts.length; i++) {
			// The list holds only nulls, so the provider gets nothing but the cluster size.
			Bitmap icon = provider.getClusterOptions(Collections.nCopies(counts[i], (Marker) null)).getIcon().getBitmap();
			Bitmap spot = BitmapFactory.decodeResource(app().getResources(), spots[Math.min(i, 2)]);
			assertEquals(spot.getWidth(), icon.getWidth());
			// The icon must match the spot's width and its top-centre pixel at y = 2, yet differ
			// as a whole bitmap because the count is drawn on it. The spot is copied to ARGB_8888
			// so that sameAs compares like with like.
			assertEquals(spot.getPixel(spot.getWidth() / 2, 2), icon.getPixel(icon.getWidth() / 2, 2));
			assertFalse(icon.sameAs(spot.copy(Bitmap.Config.ARGB_8888, false)));
		}
	}
}
