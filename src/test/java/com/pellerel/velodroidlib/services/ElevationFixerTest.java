/*
 * Runs ElevationFixer over a stored 45-point track whose altitudes are all 1, against
 * StubWebServer, whose URL goes into a system property before each test and is cleared after.
 * AsyncTask work runs inline, so fix() finishes within startCommand and one main-looper idle. The
 * tests then read the points back through the provider. They cover a full success, a dead server,
 * a first batch answered with 500, and a second start queued while the first is pending.
 */
package com.pellerel.velodroidlib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;

import com.pellerel.stubserver.StubWebServer;
import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.content.ExtendedLocation;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.statistics.RideStatistics;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ElevationFixerTest {

	/**
	 * The failing-batch test below shows the split: three requests, the first covering 20 points,
	 * so 20 + 20 + 5.
	 */
	private static final int POINTS = 45; // three batches of the web service
	private final Application app = RuntimeEnvironment.getApplication();
	private final MyTracksProviderUtils utils = MyTracksProviderUtils.Factory.get(app);
	private StubWebServer server;
	private long trackId;

	@Before
	public void storeTrackAndStartServer() throws Exception {
		// Background tasks run on the calling thread, so results are posted before fix() idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port.
		server = StubWebServer.start(0);
		System.setProperty(Constants.ELEVATION_URL_PROPERTY, server.getBaseUrl());
		trackId = storeTrack();
	}

	private long storeTrack() {
		Track track = new Track();
		track.setNumberOfPoints(POINTS);
		track.getStatistics().setStartTime(1000);
		// The stop time is checked to survive the rebuild, although the last point's time is only
		// 1000 + 44 × 2000 = 89000.
		track.getStatistics().setStopTime(99000);
		long id = ContentUris.parseId(utils.insertTrack(track));
		for (int i = 0; i < POINTS; i++) {
			// southwards at 8.0 E, where the stub's grid rises 288 m a degree
			ExtendedLocation point = new ExtendedLocation("gps");
			// Heights rise going south: 612 + 288 × (47 − 47.2) = 554.4 m at the start, 567.072 m
			// at 47.156; altitude 1 marks any point left untouched.
			point.setLatitude(47.2 - i * 0.001);
			point.setLongitude(8.0);
			point.setAltitude(1);
			point.setTime(1000 + i * 2000);
			point.setSpeed(5);
			utils.insertTrackPoint(point, id);
		}
		return id;
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so later tests do not inherit this server.
		System.clearProperty(Constants.ELEVATION_URL_PROPERTY);
	}

	private void fix() {
		Intent intent = new Intent(app, ElevationFixer.class).putExtra("ElevationFixer.TrackID", trackId);
		// startId 1; the service is expected to stop itself after the last queued track.
		Robolectric.buildService(ElevationFixer.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The fixer stores the id of the track it updated; -1 means nothing was recorded.
		assertEquals(trackId, app.getSharedPreferences("VelodroidSettings", 0)
				.getLong(app.getString(R.string.elevation_fixer_updated_track_key), -1));
	}

	private List<ExtendedLocation> points() {
		List<ExtendedLocation> points = new ArrayList<ExtendedLocation>();
		MyTracksProviderUtils.LocationIterator it =
				utils.getLocationIterator(trackId, 0, false, MyTracksProviderUtils.DEFAULT_LOCATION_FACTORY);
		while (it.hasNext()) points.add(it.next());
		// Closed here because the iterator holds a provider query open.
		it.close();
		return points;
	}

	@Test
	public void replacesEveryAltitudeWithTheServersAndRebuildsTheStatistics() {
		fix();
		assertEquals(app.getString(R.string.fix_elevations_success), ShadowToast.getTextOfLatestToast());
		List<ExtendedLocation> points = points();
		assertEquals(POINTS, points.size());
		double distance = 0;
		for (int i = 0; i < POINTS; i++) {
			ExtendedLocation p = points.get(i);
			// The tolerance is just over half the 0.1 m the server rounds to.
			assertEquals(612 + 288 * (47 - p.getLatitude()), p.getAltitude(), 0.051);
			assertEquals(1, p.getNetwork_elevation());
			if (i > 0) distance += points.get(i - 1).distanceTo(p);
		}
		RideStatistics stats = utils.getTrack(trackId).getStatistics();
		// the first point only seeds the rebuilt statistics
		assertEquals(distance, stats.getTotalDistance(), 0.01);
		// Heights grow monotonically along the ride, so the maximum is the last point, and since
		// the first point is skipped the minimum is point 1 and the gain is their difference.
		assertEquals(points.get(POINTS - 1).getAltitude(), stats.getMaxElevation(), 1e-9);
		assertEquals(points.get(1).getAltitude(), stats.getMinElevation(), 1e-9);
		assertEquals(points.get(POINTS - 1).getAltitude() - points.get(1).getAltitude(), stats.getTotalElevationGain(), 1e-6);
		assertEquals(99000, stats.getStopTime());
	}

	@Test
	public void serverDownReportsFailureAndLeavesThePoints() {
		// Stopped before the run, so every request fails.
		server.stop();
		fix();
		assertEquals(app.getString(R.string.fix_elevations_fail), ShadowToast.getTextOfLatestToast());
		for (ExtendedLocation p : points()) assertEquals(1, p.getAltitude(), 0);
		// The statistics stay at zero distance: they are not rebuilt after a failure.
		assertEquals(0, utils.getTrack(trackId).getStatistics().getTotalDistance(), 0);
	}

	@Test
	public void aFailedBatchKeepsItsHeightsAndTheLaterBatchesGetTheirOwn() throws Exception {
		// in front of the stub: the first request fails, the others are handed on
		AtomicInteger requests = new AtomicInteger();
		HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		front.createContext("/", ex -> {
			boolean first = requests.getAndIncrement() == 0;
			// The first request gets 500 with no body (length −1); the later ones are passed to
			// the stub with the same path and query.
			byte[] body = first ? new byte[0] : new URL(server.getBaseUrl() + ex.getRequestURI()).openStream().readAllBytes();
			ex.sendResponseHeaders(first ? 500 : 200, first ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		front.start();
		System.setProperty(Constants.ELEVATION_URL_PROPERTY, "http://127.0.0.1:" + front.getAddress().getPort());
		fix();
		front.stop(0);
		// Three requests means the failed batch did not stop the later two.
		assertEquals(3, requests.get());
		assertEquals(app.getString(R.string.fix_elevations_fail), ShadowToast.getTextOfLatestToast());
		List<ExtendedLocation> points = points();
		for (int i = 0; i < POINTS; i++) {
			// Only the failed first batch, points 0 to 19, keeps altitude 1.
			double expected = i < 20 ? 1 : 612 + 288 * (47 - points.get(i).getLatitude());
			assertEquals("point " + i, expected, points.get(i).getAltitude(), 0.051);
		}
	}

	@Test
	public void aSecondStartWhileTheFirstRunsFixesBothTracksAndStopsAfterTheLast() {
		List<Runnable> queued = new ArrayList<Runnable>();
		// Tasks are collected instead of run, so the second start arrives while the first is still
		// pending.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		Intent intent = new Intent(app, ElevationFixer.class).putExtra("ElevationFixer.TrackID", trackId);
		ServiceController<ElevationFixer> fixer = Robolectric.buildService(ElevationFixer.class, intent).create().startCommand(0, 1);
		long second = storeTrack();
		// startId 2 brings the second track id.
		fixer.withIntent(new Intent(intent).putExtra("ElevationFixer.TrackID", second)).startCommand(0, 2);
		queued.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		// The service must not stop itself while the second track is still queued.
		assertFalse(shadowOf(fixer.get()).isStoppedBySelf());
		queued.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(fixer.get()).isStoppedBySelf());
		double distance = utils.getTrack(second).getStatistics().getTotalDistance();
		assertTrue(distance > 0);
		// Both tracks hold identical points, so their rebuilt distances are equal.
		assertEquals(distance, utils.getTrack(trackId).getStatistics().getTotalDistance(), 0);
	}
}
