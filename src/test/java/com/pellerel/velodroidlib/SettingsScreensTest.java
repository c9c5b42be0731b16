/*
 * Drives the settings screen and the RideWithGPS account screen under Robolectric, starting each
 * one the way the home screen's menu or the uploader service does, and checks what ends up in the
 * shared settings file. Before each test a stub web server is started and its base URL is put in
 * the system properties for both RideWithGPS endpoints, while the elevation endpoint points at a
 * port with no listener. Teardown stops the server and puts back the static theme and language,
 * the default locale and the analytics opt-out, so one test's choices never reach the next. The
 * static helpers next and fromHomeMenu have package visibility.
 */
package com.pellerel.velodroidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.pellerel.stubserver.StubWebServer;
import com.pellerel.velodroidfreeversion.Velodroid;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.services.RideWithGPSUploader;
import com.pellerel.velodroidlib.utils.LanguageUtils;
import com.pellerel.velodroidlib.utils.ThemeUtils;

import java.net.ServerSocket;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The settings and RideWithGPS account screens, opened from the home screen's menu or by the uploader. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Mode 0 opens the same private settings file the screens write, so reads here see their
	 * changes.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(VelodroidSettings.SETTINGS_NAME, 0);
	/**
	 * Captured when the test instance is built, before any test switches language, so restore can
	 * put it back.
	 */
	private final Locale locale = Locale.getDefault();
	private StubWebServer server;

	@Before
	public void pointUrlsHere() throws Exception {
		// Port 0 lets the stub server pick a free port, which getBaseUrl then carries.
		server = StubWebServer.start(0);
		System.setProperty(Constants.RWGPS_URL_PROPERTY, server.getBaseUrl());
		System.setProperty(Constants.RWGPS_WWW_URL_PROPERTY, server.getBaseUrl());
		// The socket takes a free port and is closed when the try block ends, so the elevation URL
		// names a port with nothing listening and any lookup gets a refused connection instead of
		// going out to the network.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty(Constants.ELEVATION_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
		}
	}

	@After
	public void restore() {
		server.stop();
		// Set back to null so a theme or language chosen in one test does not carry into the next.
		ReflectionHelpers.setStaticField(ThemeUtils.class, "sTheme", null);
		ReflectionHelpers.setStaticField(LanguageUtils.class, "sLang", null);
		Locale.setDefault(locale);
		// analyticsOptOutIsAppliedOnLeaving turns the opt-out on, so it is cleared here.
		GoogleAnalytics.getInstance(app).setAppOptOut(false);
	}

	/**
	 * Turns a string resource id into the key text the screens store their preferences under.
	 */
	private String key(int id) {
		return app.getString(id);
	}

	/** The next started activity of the given class, built from its intent. */
	static <T extends Activity> ActivityController<T> next(Class<T> type) {
		Intent intent;
		// Drains the started-activity queue, skipping intents for other classes, until one targets
		// the requested type.
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// An empty queue fails here with the class name, before getComponent could throw a
			// NullPointerException.
			assertNotNull(type.getSimpleName() + " not started", intent);
		} while (!type.getName().equals(intent.getComponent().getClassName()));
		// The activity is built from the real intent, so it sees the same extras the app sent, and
		// setup carries it through to the resumed state.
		return Robolectric.buildActivity(type, intent).setup();
	}

	static <T extends Activity> ActivityController<T> fromHomeMenu(int item, Class<T> type) {
		// A fresh home activity is built for each call, so its menu is always in its initial
		// state.
		Velodroid home = Robolectric.buildActivity(Velodroid.class).setup().get();
		shadowOf(home).clickMenuItem(item);
		return next(type);
	}

	private ActivityController<VelodroidSettings> settings() {
		return fromHomeMenu(R.id.menu_settings, VelodroidSettings.class);
	}

	@Test
	public void preferencesAreStoredWithTheTypesTheCodeReads() {
		// ListPreference keeps its values as strings, but the assertions below read them with
		// getInt and getBoolean, so the screen has to store them converted.
		VelodroidSettings s = settings().get();
		((ListPreference) s.findPreference(key(R.string.force_orientation_key))).setValue("1");
		((ListPreference) s.findPreference(key(R.string.announcement_frequency_key))).setValue("5");
		((CheckBoxPreference) s.findPreference(key(R.string.intervals_loop_key))).setChecked(false);
		// getInt throws ClassCastException if the value was stored as a String, so this check
		// proves the stored type as well as the value.
		assertEquals(1, prefs.getInt(key(R.string.force_orientation_key), 0));
		assertEquals(5, prefs.getInt(key(R.string.announcement_frequency_key), 0));
		assertFalse(prefs.getBoolean(key(R.string.intervals_loop_key), true));
		// A second settings screen shows "5" again, so the stored int is turned back into the
		// list's string value when the screen is shown.
		assertEquals("5", ((ListPreference) settings().get()
				.findPreference(key(R.string.announcement_frequency_key))).getValue());
	}

	@Test
	public void themeAndLanguageChangesRestartTheScreenWithThem() {
		VelodroidSettings s = settings().get();
		((ListPreference) s.findPreference(key(R.string.theme_key))).setValue("2");
		assertEquals(ThemeUtils.THEME_GREEN, prefs.getInt(key(R.string.theme_key), 0));
		assertTrue(s.isFinishing());
		// The replacement screen comes from the restart intent; its resolved theme colour shows
		// that the new theme was applied.
		s = next(VelodroidSettings.class).get();
		TypedValue colour = new TypedValue();
		s.getTheme().resolveAttribute(R.attr.theme_colour_main, colour, true);
		assertEquals(0xFF43A047, colour.data);

		((ListPreference) s.findPreference(key(R.string.language_key))).setValue("fr");
		assertTrue(s.isFinishing());
		assertEquals("fr", next(VelodroidSettings.class).get().getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void openingSettingsOnAFreshInstallRestartsNothing() {
		Velodroid home = Robolectric.buildActivity(Velodroid.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.menu_settings);
		assertFalse(Robolectric.buildActivity(VelodroidSettings.class, shadowOf(app).getNextStartedActivity()).setup()
				.get().isFinishing());
		assertFalse(home.isFinishing());
		// Nothing else was started after the settings screen, so no restart was queued.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void lowPowerModeIsDisabledWhileRecording() {
		ActivityController<VelodroidSettings> c = settings();
		assertTrue(c.get().findPreference(key(R.string.low_power_mode_key)).isEnabled());
		// Storing a track id (7) under recording_track_key marks a ride as recording; pause and
		// resume make the open screen read it again and disable low power mode.
		prefs.edit().putLong(key(R.string.recording_track_key), 7).commit();
		c.pause().resume();
		assertFalse(c.get().findPreference(key(R.string.low_power_mode_key)).isEnabled());
	}

	@Test
	public void analyticsOptOutIsAppliedOnLeaving() {
		ActivityController<VelodroidSettings> c = settings();
		((CheckBoxPreference) c.get().findPreference(key(R.string.enable_analytics_key))).setChecked(false);
		// Unchecking alone leaves the opt-out unchanged; only pausing the screen applies it.
		assertFalse(GoogleAnalytics.getInstance(app).getAppOptOut());
		c.pause();
		assertTrue(GoogleAnalytics.getInstance(app).getAppOptOut());
	}

	@Test
	public void announcementsAreDisabledWithoutTextToSpeech() {
		// A frequency is stored first so the test can show that the screen overwrites it.
		prefs.edit().putInt(key(R.string.announcement_frequency_key), 5).commit();
		shadowOf(Robolectric.buildActivity(Velodroid.class).setup().get()).clickMenuItem(R.id.menu_settings);
		ActivityController<VelodroidSettings> c = Robolectric.buildActivity(VelodroidSettings.class,
				shadowOf(app).getNextStartedActivity());
		c.get().getSupportActionBar(); // ActionBarSherlock picks its implementation by the real API level
		int sdk = Build.VERSION.SDK_INT;
		// The real API level is faked to 3 only while setup runs, and the finally block restores
		// it even if setup throws, so no other test sees the fake level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 3);
		try {
			c.setup();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertFalse(c.get().findPreference(key(R.string.announcement_frequency_key)).isEnabled());
		// The screen both disables the preference and stores -1 in place of the 5 written above.
		assertEquals(-1, prefs.getInt(key(R.string.announcement_frequency_key), 0));
	}

	// RideWithGPS account

	private RideWithGpsSettings saveAccount(RideWithGpsSettings screen, String email, String password) {
		((TextView) screen.findViewById(R.id.rwgps_email_input)).setText(email);
		((TextView) screen.findViewById(R.id.rwgps_password_input)).setText(password);
		// The save button both stores the fields and closes the screen.
		screen.findViewById(R.id.btn_rwgps_account_save).performClick();
		return screen;
	}

	@Test
	public void accountScreenSavesCredentialsAndMovesTheOldKeyEmailOver() {
		// Credentials stored under the old keys must be moved: the email shows in the field and
		// both old keys are gone once the screen opens.
		prefs.edit().putString(key(R.string.old_RWGPS_email_key), "old@example.com")
				.putString(key(R.string.old_RWGPS_password_key), "secret").commit();
		RideWithGpsSettings screen = fromHomeMenu(R.id.menu_ride_with_gps_account, RideWithGpsSettings.class).get();
		assertEquals("old@example.com", ((TextView) screen.findViewById(R.id.rwgps_email_input)).getText().toString());
		assertFalse(prefs.contains(key(R.string.old_RWGPS_email_key)));
		assertFalse(prefs.contains(key(R.string.old_RWGPS_password_key)));

		assertTrue(saveAccount(screen, "anna@example.com", "alpine").isFinishing());
		assertEquals("anna@example.com", prefs.getString(key(R.string.rwgps_email_key), null));
		assertEquals("alpine", prefs.getString(key(R.string.rwgps_password_key), null));
		// Opened from the menu, saving starts no uploader, unlike the uploader-started flow below.
		assertNull(nextService());
	}

	private long storeRide() {
		MyTracksProviderUtils utils = MyTracksProviderUtils.Factory.get(app);
		Track track = new Track();
		track.setName("Morning ride");
		track.getStatistics().setStartTime(1000);
		long id = ContentUris.parseId(utils.insertTrack(track));
		// Three points 0.01 degrees of latitude apart (47.40, 47.41, 47.42) and one second apart
		// give the uploader a short track to send.
		for (int i = 0; i < 3; i++) {
			Location l = new Location("gps");
			l.setLatitude(47.4 + i / 100.0);
			l.setLongitude(8.5);
			l.setAltitude(400);
			l.setTime(1000 + i * 1000);
			utils.insertTrackPoint(l, id);
		}
		return id;
	}

	private Intent nextService() {
		Intent intent;
		// Skips started services of other classes; it returns null once the queue is empty, so a
		// missing upload shows as null rather than an error.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (intent != null && !RideWithGPSUploader.class.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	/** Runs the uploader's work for the intent as its worker thread does, and waits for its message. */
	private String upload(Intent intent) throws Exception {
		// onHandleIntent is called through reflection, so the work runs on the test thread instead
		// of the service's worker thread.
		RideWithGPSUploader uploader = Robolectric.buildService(RideWithGPSUploader.class, intent).create().get();
		// Toasts left by earlier steps are cleared so that only this upload's message counts.
		ShadowToast.reset();
		ReflectionHelpers.callInstanceMethod(uploader, "onHandleIntent", ClassParameter.from(Intent.class, intent));
		// Polls for at most 200 × 20 ms, about four seconds, idling the main looper each round so
		// that a toast posted from another thread gets shown.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// null when no toast appeared in time.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void uploaderAsksForMissingCredentialsAndSavingUploadsTheRideAgain() throws Exception {
		long id = storeRide();
		Intent intent = new Intent(app, RideWithGPSUploader.class).putExtra("com.pellerel.velodroid.ridewithgps.trackId", id);
		// Without credentials the upload shows no message and opens the account screen instead.
		assertNull(upload(intent));
		RideWithGpsSettings screen = next(RideWithGpsSettings.class).get();
		saveAccount(screen, "anna@example.com", "alpine");

		// Saving on a screen opened by the uploader starts the uploader again for the same ride.
		Intent again = nextService();
		assertEquals(app.getString(R.string.rwgps_upload_success), upload(again));
		// The test expects the stub server's trip id, 1, to be written onto the track, and the
		// track's id to be recorded as the last updated one.
		assertEquals(1, MyTracksProviderUtils.Factory.get(app).getTrack(id).getRwgpsTripId());
		assertEquals(id, prefs.getLong(key(R.string.rwgps_uploader_updated_track_key), -1));
	}

	@Test
	public void uploaderReportsTheServersErrorForWrongCredentials() throws Exception {
		prefs.edit().putString(key(R.string.rwgps_email_key), "anna@example.com")
				.putString(key(R.string.rwgps_password_key), "wrong").commit();
		long id = storeRide();
		String message = upload(new Intent(app, RideWithGPSUploader.class).putExtra("com.pellerel.velodroid.ridewithgps.trackId", id));
		// The failure message is the app's string, then a newline, then " Response: " and the
		// server's error text; the updated-track key is set to -1.
		assertEquals(app.getString(R.string.rwgps_upload_failed) + "\n Response: Invalid email or password", message);
		assertEquals(-1, prefs.getLong(key(R.string.rwgps_uploader_updated_track_key), 0));
	}
}
