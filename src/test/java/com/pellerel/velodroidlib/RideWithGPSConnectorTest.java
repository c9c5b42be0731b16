/*
 * Runs RideWithGPSConnector against a local stub server. Before each test both service URL
 * properties point at the stub, and afterwards they are cleared and the stub is stopped. upload
 * posts trips straight to the stub, so getMyRides has trips to page through and filter by account.
 */
package com.pellerel.velodroidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pellerel.stubserver.StubWebServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RideWithGPSConnectorTest {

	private StubWebServer server;

	@Before
	public void startServer() throws Exception {
		server = StubWebServer.start(0);
		System.setProperty(Constants.RWGPS_URL_PROPERTY, server.getBaseUrl());
		System.setProperty(Constants.RWGPS_WWW_URL_PROPERTY, server.getBaseUrl());
	}

	@After
	public void stopServer() {
		// Clearing the properties keeps later tests from reaching a server that is no longer
		// running.
		server.stop();
		System.clearProperty(Constants.RWGPS_URL_PROPERTY);
		System.clearProperty(Constants.RWGPS_WWW_URL_PROPERTY);
	}

	/** Posts a trip of two points the way RwgpsTrackWriter writes it and returns the trip id. */
	private long upload(String email, String password, String name) throws Exception {
		// The two point objects are encoded separately with a raw newline between them, so the
		// track_points value spans two lines.
		String body = "apikey=KEY&email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
				+ "&" + URLEncoder.encode("trip[name]", "UTF-8") + "=" + URLEncoder.encode(name, "UTF-8")
				+ "&" + URLEncoder.encode("trip[description]", "UTF-8") + "=" + URLEncoder.encode("a ride", "UTF-8")
				+ "&track_points=" + URLEncoder.encode("[{\"x\": 8.5, \"y\": 47.4, \"e\": 400.0, \"t\": 1},", "UTF-8") + "\n"
				+ URLEncoder.encode("{\"x\": 8.51, \"y\": 47.41, \"e\": 410.0, \"t\": 60}]", "UTF-8") + "\n&points_of_interest=";
		HttpURLConnection conn = (HttpURLConnection) new URL(Constants.rwgpsUrl() + "/trips.json").openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// The \A delimiter matches only at the start of input, so next() returns the whole reply.
		String reply = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		return new JSONObject(reply).getJSONObject("trip").getLong("id");
	}

	@Test
	public void getMyRidesReturnsEveryTripOfTheUserAcrossPages() throws Exception {
		// Two full pages plus one makes the connector read a third page that holds a single trip.
		int count = StubWebServer.PAGE_SIZE * 2 + 1;
		for (int i = 0; i < count; i++) upload("anna@example.com", "alpine", "Ride " + i);
		// This trip belongs to another account and must not appear in the first account's list.
		upload("ben@example.com", "cadence", "Other rider");

		JSONArray rides = RideWithGPSConnector.getMyRides("anna@example.com", "alpine");

		assertEquals(count, rides.length());
		for (int i = 0; i < count; i++) {
			// newest first, as the connector asks
			assertEquals("Ride " + (count - 1 - i), rides.getJSONObject(i).getString("name"));
		}
		// the account's answer stays out of the device log
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("anna@example.com"));
	}

	@Test
	public void getMyRidesIsEmptyForWrongCredentials() throws Exception {
		upload("anna@example.com", "alpine", "Ride");
		// A wrong password yields an empty array rather than an exception.
		assertEquals(0, RideWithGPSConnector.getMyRides("anna@example.com", "wrong").length());
	}
}
