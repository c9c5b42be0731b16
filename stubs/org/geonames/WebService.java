// Stand-in for the geonames web-service client (org.geonames.WebService), which no registry
// serves and whose server these machines cannot reach. It answers from places.csv beside this
// class, a small table of real places and weather stations with their coordinates, taking the
// entry nearest to the asked point by great-circle distance. As with the real service, a user
// name must be set before any call; a call without one fails.
package org.geonames;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class WebService {
	private static final double EARTH_RADIUS_M = 6371000;
	private static String userName;
	private static List<String[]> table;

	public static void setUserName(String name) {
		userName = name;
	}

	/** The observation of the weather station nearest to the point. */
	public static WeatherObservation findNearByWeather(double latitude, double longitude) throws IOException {
		String[] station = nearest("station", latitude, longitude);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return new WeatherObservation(format.parse(station[4]));
		} catch (ParseException e) {
			throw new IOException("bad observation time in places.csv: " + station[4], e);
		}
	}

	/** The place nearest to the point, as a list of one. */
	public static List<Toponym> findNearbyPlaceName(double latitude, double longitude) throws IOException {
		// The real service can answer with no place for a point far from any. This stub always
		// returns the one nearest row, however far away it lies.
		List<Toponym> places = new ArrayList<Toponym>();
		places.add(new Toponym(nearest("place", latitude, longitude)[1]));
		return places;
	}

	private static String[] nearest(String kind, double latitude, double longitude) throws IOException {
		if (userName == null || userName.length() == 0) {
			throw new IOException("no geonames user name: call WebService.setUserName first");
		}
		String[] best = null;
		double bestDistance = Double.MAX_VALUE;
		for (String[] row : table()) {
			if (!row[0].equals(kind)) continue;
			double d = distance(latitude, longitude, Double.parseDouble(row[2]), Double.parseDouble(row[3]));
			if (d < bestDistance) {
				best = row;
				bestDistance = d;
			}
		}
		if (best == null) throw new IOException("places.csv holds no " + kind);
		return best;
	}

	/** Haversine distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Rows of places.csv: kind,name,latitude,longitude[,observation time in UTC]. */
	private static synchronized List<String[]> table() throws IOException {
		if (table == null) {
			InputStream in = WebService.class.getResourceAsStream("places.csv");
			if (in == null) throw new IOException("places.csv is not on the class path");
			List<String[]> rows = new ArrayList<String[]>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			try {
				for (String line; (line = reader.readLine()) != null;) {
					if (line.trim().length() > 0 && !line.startsWith("#")) rows.add(line.split(","));
				}
			} finally {
				reader.close();
			}
			table = rows;
		}
		return table;
	}
}
