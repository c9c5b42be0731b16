/*
 * Answers the app's web calls from local state rather than from the real services. Logins are
 * checked against the fixed USERS table. Upload appends to an in-memory trip list, and search
 * reads that list back newest first, PAGE_SIZE trips at a time from the offset. Heights are
 * interpolated in a grid that the constructor reads from beside the class before the HTTP server
 * is created, so a missing or malformed grid makes start throw before any port is bound. Upload
 * and search are synchronized because both use the trip list and upload also advances nextTripId.
 * currentUser and elevation only read USERS and the grid, which nothing changes after
 * construction. Trips live only as long as this object.
 */
package com.pellerel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the web servers the app calls: the RideWithGPS web API (trip upload, current user,
 * route search) and the MapQuest-style elevation profile service. It checks credentials against its
 * own small table of users, keeps uploaded trips in memory, and answers heights interpolated from the
 * elevation grid shipped beside it (elevation-grid.txt). It listens on 127.0.0.1 only.
 * Runs and tests point the app at it through the system properties named in Constants.
 * By hand: java -cp target/classes com.pellerel.stubserver.StubWebServer PORT
 */
public class StubWebServer {

	/** Route search answers at most this many trips a page. */
	public static final int PAGE_SIZE = 3;

	/** The known users: email, password, user id. */
	private static final String[][] USERS = {
		{"anna@example.com", "alpine", "101"},
		{"ben@example.com", "cadence", "102"},
	};

	private static class Trip {
		long id, userId;
		String name, description, createdAt;
		List<double[]> points;
	}

	private final HttpServer server;
	private final List<Trip> trips = new ArrayList<Trip>();
	private long nextTripId = 1;
	private double south, west, north, east;
	private double[][] heights;

	private StubWebServer(int port) throws IOException {
		readGrid();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/trips.json", this::upload);
		server.createContext("/users/current.json", this::currentUser);
		server.createContext("/routes/search.json", this::search);
		server.createContext("/elevation/v1/profile", this::elevation);
	}

	/** Starts a server on the port of 127.0.0.1; 0 takes a free one. */
	public static StubWebServer start(int port) throws IOException {
		StubWebServer stub = new StubWebServer(port);
		stub.server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public static void main(String[] args) throws IOException {
		StubWebServer stub = start(Integer.parseInt(args[0]));
		System.out.println("Stub web server at " + stub.getBaseUrl() + " (Ctrl+C stops it)");
	}

	/** POST /trips.json: the form body that RwgpsTrackWriter writes. */
	private synchronized void upload(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = parseForm(body);
		Long userId = userId(form.get("email"), form.get("password"));
		List<double[]> points = parsePoints(form.get("track_points"));
		// Errors answer 200 too: the uploader reads the "error" of a reply only from a successful response.
		if (userId == null) {
			reply(ex, 200, "{\"error\":\"Invalid email or password\"}");
		} else if (!"POST".equals(ex.getRequestMethod()) || points == null || form.get("trip[name]") == null) {
			reply(ex, 200, "{\"error\":\"Could not read the trip\"}");
		} else {
			Trip trip = new Trip();
			trip.id = nextTripId++;
			trip.userId = userId;
			trip.name = form.get("trip[name]");
			trip.description = form.getOrDefault("trip[description]", "");
			trip.createdAt = Instant.now().toString();
			trip.points = points;
			trips.add(trip);
			reply(ex, 200, "{\"trip\":{\"id\":" + trip.id + "}}");
		}
	}

	/** GET /users/current.json?email=..&password=.. */
	private void currentUser(HttpExchange ex) throws IOException {
		Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
		Long userId = userId(q.get("email"), q.get("password"));
		if (userId == null) {
			reply(ex, 401, "{\"error\":\"Invalid email or password\"}");
		} else {
			reply(ex, 200, "{\"user\":{\"id\":" + userId + ",\"email\":" + quote(q.get("email")) + "}}");
		}
	}

	/** GET /routes/search.json?search[user_id]=..&search[offset]=..: the user's trips, newest first, a page from the offset. */
	private synchronized void search(HttpExchange ex) throws IOException {
		Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
		long userId;
		int offset;
		try {
			userId = Long.parseLong(q.get("search[user_id]"));
			offset = Math.max(0, Integer.parseInt(q.getOrDefault("search[offset]", "0")));
		} catch (NumberFormatException e) {
			reply(ex, 400, "{\"error\":\"Bad search\"}");
			return;
		}
		List<Trip> mine = new ArrayList<Trip>();
		for (int i = trips.size() - 1; i >= 0; i--) {
			if (trips.get(i).userId == userId) mine.add(trips.get(i));
		}
		StringBuilder json = new StringBuilder("{\"results_count\":" + mine.size() + ",\"results\":[");
		for (int i = offset; i < Math.min(mine.size(), offset + PAGE_SIZE); i++) {
			Trip t = mine.get(i);
			if (i > offset) json.append(',');
			json.append("{\"id\":").append(t.id).append(",\"user_id\":").append(t.userId)
				.append(",\"name\":").append(quote(t.name)).append(",\"description\":").append(quote(t.description))
				.append(",\"created_at\":").append(quote(t.createdAt))
				.append(",\"distance\":").append(String.format(Locale.ROOT, "%.1f", distance(t.points))).append('}');
		}
		reply(ex, 200, json.append("]}").toString());
	}

	/** GET /elevation/v1/profile?latLngCollection=lat,lng,lat,lng,..: one height (metres) a point. */
	private void elevation(HttpExchange ex) throws IOException {
		String collection = parseForm(ex.getRequestURI().getRawQuery()).get("latLngCollection");
		String[] values = collection == null ? new String[0] : collection.split(",");
		if (values.length == 0 || values.length % 2 != 0) {
			reply(ex, 400, "{\"error\":\"latLngCollection needs pairs of latitude and longitude\"}");
			return;
		}
		StringBuilder json = new StringBuilder("{\"elevationProfile\":[");
		try {
			for (int i = 0; i < values.length; i += 2) {
				double h = height(Double.parseDouble(values[i]), Double.parseDouble(values[i + 1]));
				json.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "{\"height\":%.1f}", h));
			}
		} catch (NumberFormatException e) {
			reply(ex, 400, "{\"error\":\"Bad latLngCollection\"}");
			return;
		}
		reply(ex, 200, json.append("]}").toString());
	}

	/** Bilinear interpolation in the grid; points outside it take its edge. */
	private double height(double lat, double lon) {
		int rows = heights.length, cols = heights[0].length;
		double fy = Math.max(0, Math.min(rows - 1, (lat - south) / (north - south) * (rows - 1)));
		double fx = Math.max(0, Math.min(cols - 1, (lon - west) / (east - west) * (cols - 1)));
		int r = Math.min((int) fy, rows - 2), c = Math.min((int) fx, cols - 2);
		double dy = fy - r, dx = fx - c;
		return heights[r][c] * (1 - dx) * (1 - dy) + heights[r][c + 1] * dx * (1 - dy)
			+ heights[r + 1][c] * (1 - dx) * dy + heights[r + 1][c + 1] * dx * dy;
	}

	private void readGrid() throws IOException {
		List<double[]> rows = new ArrayList<double[]>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				StubWebServer.class.getResourceAsStream("elevation-grid.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				String[] parts = line.split("\\s+");
				double[] row = new double[parts.length];
				for (int i = 0; i < parts.length; i++) row[i] = Double.parseDouble(parts[i]);
				rows.add(row);
			}
		}
		double[] box = rows.remove(0);
		south = box[0]; west = box[1]; north = box[2]; east = box[3];
		heights = rows.toArray(new double[0][]);
	}

	private static Long userId(String email, String password) {
		for (String[] user : USERS) {
			if (user[0].equals(email) && user[1].equals(password)) return Long.valueOf(user[2]);
		}
		return null;
	}

	/** Decodes a form body or query string; a value holds everything up to the next '&'. */
	private static Map<String, String> parseForm(String text) {
		Map<String, String> form = new HashMap<String, String>();
		if (text == null) return form;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			try {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				// a pair with a broken escape is left out
			}
		}
		return form;
	}

	/** Reads track_points, a JSON array of objects of numbers with at least x (longitude) and y (latitude); null if it is not one. */
	private static List<double[]> parsePoints(String json) {
		if (json == null) return null;
		String s = json.replaceAll("\\s", "");
		if (!s.matches("\\[\\{[^{}\\[\\]]*\\}(,\\{[^{}\\[\\]]*\\})*\\]")) return null;
		List<double[]> points = new ArrayList<double[]>();
		for (String object : s.substring(2, s.length() - 2).split("\\},\\{")) {
			Map<String, Double> fields = new HashMap<String, Double>();
			for (String field : object.split(",")) {
				String[] kv = field.split(":", 2);
				if (kv.length < 2 || !kv[0].matches("\"\\w+\"")) return null;
				try {
					fields.put(kv[0].substring(1, kv[0].length() - 1), Double.parseDouble(kv[1]));
				} catch (NumberFormatException e) {
					return null;
				}
			}
			if (!fields.containsKey("x") || !fields.containsKey("y")) return null;
			points.add(new double[] {fields.get("x"), fields.get("y"), fields.getOrDefault("e", 0d), fields.getOrDefault("t", 0d)});
		}
		return points;
	}

	/** Length of the track in metres along the great circle between its points. */
	private static double distance(List<double[]> points) {
		double total = 0;
		for (int i = 1; i < points.size(); i++) {
			double lat1 = Math.toRadians(points.get(i - 1)[1]), lat2 = Math.toRadians(points.get(i)[1]);
			double dLat = lat2 - lat1, dLon = Math.toRadians(points.get(i)[0] - points.get(i - 1)[0]);
			double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
			total += 2 * 6371000 * Math.asin(Math.sqrt(a));
		}
		return total;
	}

	private static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') out.append('\\').append(ch);
			else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
			else out.append(ch);
		}
		return out.append('"').toString();
	}

	private static void reply(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
