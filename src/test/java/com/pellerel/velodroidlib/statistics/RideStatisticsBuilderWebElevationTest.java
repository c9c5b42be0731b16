/*
 * Feeds fixes to RideStatisticsBuilder as live ones (last argument false), so each asks
 * StubWebServer, whose URL goes into a system property, for nearby heights. AsyncTask work runs
 * inline and ride() idles the main looper after every fix, so each posted answer is applied before
 * the next fix. The tests check the adopted heights and grade, the network-available preference on
 * success and failure, a builder without context, and a zero height ahead that leaves the grade
 * alone.
 */
package com.pellerel.velodroidlib.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;

import com.pellerel.stubserver.StubWebServer;
import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Fixes fed as while recording: each one asks the stub server for the heights around it. */
@RunWith(RobolectricTestRunner.class)
public class RideStatisticsBuilderWebElevationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("VelodroidSettings", 0);
	private final String networkKey = app.getString(R.string.network_available_key);
	private StubWebServer server;

	@Before
	public void startServer() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = StubWebServer.start(0);
		System.setProperty(Constants.ELEVATION_URL_PROPERTY, server.getBaseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty(Constants.ELEVATION_URL_PROPERTY);
	}

	/** Rides south along 8.0 E, where the stub's grid rises 288 m a degree, 5.5 m a second; GPS says 430 m. */
	private Location ride(RideStatisticsBuilder builder, int fixes) {
		// Returns the last fix fed, whose altitude the builder may have replaced.
		Location fix = null;
		for (int i = 0; i < fixes; i++) {
			fix = new Location("gps");
			// Steps of 0.00005 degrees; at i = 29 the latitude is 47.19855.
			fix.setLatitude(47.2 - i * 0.00005);
			fix.setLongitude(8.0);
			fix.setBearing(180);
			fix.setSpeed(5.5f);
			fix.setAltitude(430);
			fix.setTime(1000 + i * 1000);
			builder.addLocation(fix, fix.getTime(), false);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return fix;
	}

	@Test
	public void takesTheWebHeightsAndTheGrade() {
		// Cleared first, so the check below shows that a successful lookup sets it.
		prefs.edit().putBoolean(networkKey, false).commit();
		RideStatisticsBuilder builder = new RideStatisticsBuilder(app, 1000L, false);
		Location last = ride(builder, 30);
		RideStatistics stats = builder.getStatistics();
		// 612 + 288 × (47 − 47.19855) = 554.8176 m.
		double height = 612 + 288 * (47 - last.getLatitude());
		assertEquals(height, last.getAltitude(), 0.1);
		assertEquals(height, stats.getCurrentElevation(), 0.1);
		// heights 30 m behind and ahead, rounded to 0.1 m by the server
		assertEquals(288 * Math.toDegrees(30 / 6378000.0) / 30, stats.getCurrentGrade(), 0.0017);
		assertTrue(prefs.getBoolean(networkKey, false));
	}

	@Test
	public void serverNotAnsweringClearsNetworkAvailable() {
		server.stop();
		RideStatisticsBuilder builder = new RideStatisticsBuilder(app, 1000L, false);
		Location last = ride(builder, 3);
		// Read with default true, so false means it was written.
		assertFalse(prefs.getBoolean(networkKey, true));
		// With no answer the GPS altitude 430 stays.
		assertEquals(430, last.getAltitude(), 0);
		assertEquals(430, builder.getStatistics().getCurrentElevation(), 0);
	}

	@Test
	public void aBuilderWithoutContextTakesTheWebHeightsToo() {
		Location last = ride(new RideStatisticsBuilder(null, 1000L, false), 30);
		assertEquals(612 + 288 * (47 - last.getLatitude()), last.getAltitude(), 0.1);
	}

	@Test
	public void aNonPositiveHeightAheadLeavesTheGradeAlone() throws Exception {
		// in front of the stub: the point 30 m ahead comes back with height 0
		HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		front.createContext("/", ex -> {
			String profile = new String(new URL(server.getBaseUrl() + ex.getRequestURI()).openStream().readAllBytes(), "UTF-8");
			// Replaces the number right before the closing "}]", the last height in the answer,
			// with 0.
			byte[] body = profile.replaceFirst("[0-9.]+}]", "0}]").getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		front.start();
		System.setProperty(Constants.ELEVATION_URL_PROPERTY, "http://127.0.0.1:" + front.getAddress().getPort());
		RideStatisticsBuilder builder = new RideStatisticsBuilder(app, 1000L, false);
		ride(builder, 30);
		front.stop(0);
		assertEquals(0, builder.getStatistics().getCurrentGrade(), 0);
		// The minimum grade never leaves its starting infinity, so no grade was recorded.
		assertEquals(Double.POSITIVE_INFINITY, builder.getStatistics().getMinGrade(), 0);
	}
}
