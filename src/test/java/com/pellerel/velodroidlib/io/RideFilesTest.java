/*
 * Stores a short track through the content provider, exports it with TrackWriter in every format
 * and parses each file back to check that all points come out once and in order. writeAsync runs
 * the background write by sleeping and idling the main looper until the completion callback has
 * run there, so callers get a finished writer. The RWGPS test splits the URL-encoded form body
 * into fields. The failure test checks the error message resources and that completion also runs
 * on failure, and the cleaner test backdates one file before TempFileCleaner.clean.
 */
package com.pellerel.velodroidlib.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.location.Location;
import android.os.Looper;

import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.io.TrackWriterFactory.TrackFileFormat;
import com.pellerel.velodroidlib.utils.FileUtils;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Ride files written through TrackWriterFactory.newWriter, as the ride screens and the uploader do, and the cleaner. */
@RunWith(RobolectricTestRunner.class)
public class RideFilesTest {

	/**
	 * Expected latitudes in insertion order; storeTrack reads the first n, so a track can hold at
	 * most five points before get throws.
	 */
	private static final List<Double> LATITUDES = Arrays.asList(47.1, 47.2, 47.3, 47.4, 47.5);
	private final Application app = RuntimeEnvironment.getApplication();
	private final MyTracksProviderUtils utils = MyTracksProviderUtils.Factory.get(app);
	private final FileUtils fileUtils = new FileUtils();

	/**
	 * The description holds an ampersand that every format must carry through intact; points are
	 * one second apart with altitude 400 + i, so point 2 is at 47.3, 402 m and 1300000002000 ms.
	 */
	private long storeTrack(int points) {
		Track track = new Track();
		track.setName("Ride 1");
		track.setDescription("Hills & lakes");
		long id = ContentUris.parseId(utils.insertTrack(track));
		for (int i = 0; i < points; i++) {
			Location location = new Location("gps");
			location.setLatitude(LATITUDES.get(i));
			location.setLongitude(8.5);
			location.setAltitude(400 + i);
			location.setTime(1300000000000L + i * 1000);
			location.setSpeed(5);
			utils.insertTrackPoint(location, id);
		}
		return id;
	}

	/** Writes as RidesList.sendTrack does: into the format's tmp folder, in the background. */
	private TrackWriter writeAsync(long trackId, TrackFileFormat format) throws InterruptedException {
		TrackWriter writer = TrackWriterFactory.newWriter(app, utils, trackId, format);
		writer.setDirectory(new File(fileUtils.buildExternalDirectoryPath(format.getExtension(), "tmp")));
		// The flag turns true only if the callback runs on the main looper, so the assertion below
		// also checks the thread.
		final boolean[] done = new boolean[1];
		writer.setOnCompletion(new Runnable() {
			public void run() {
				done[0] = Looper.myLooper() == Looper.getMainLooper();
			}
		});
		writer.writeTrackAsync();
		// Waits at most 500 × 10 ms, about five seconds, idling the main looper each pass so the
		// posted completion can run.
		for (int i = 0; i < 500 && !done[0]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done[0]);
		return writer;
	}

	/**
	 * With an attribute name it parses that attribute; with null it takes the second
	 * space-separated token of the text, which in a KML gx:coord "longitude latitude altitude" is
	 * the latitude, e.g. "8.5 47.1 400" gives 47.1.
	 */
	private static List<Double> xmlValues(File file, String tag, String attribute) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		NodeList nodes = doc.getElementsByTagName(tag);
		List<Double> values = new ArrayList<Double>();
		for (int i = 0; i < nodes.getLength(); i++) {
			String text = attribute != null ? ((Element) nodes.item(i)).getAttribute(attribute)
					: nodes.item(i).getTextContent().split(" ")[1];
			values.add(Double.valueOf(text));
		}
		return values;
	}

	@Test
	public void eachFormatHoldsEveryPointOnceInOrder() throws Exception {
		long id = storeTrack(5);
		File gpx = new File(writeAsync(id, TrackFileFormat.GPX).getAbsolutePath());
		// The file is named after the track plus the extension, inside the tmp folder writeAsync
		// set.
		assertEquals(new File(fileUtils.buildExternalDirectoryPath("gpx", "tmp"), "Ride 1.gpx"), gpx);
		assertEquals(LATITUDES, xmlValues(gpx, "trkpt", "lat"));
		assertEquals(LATITUDES, xmlValues(new File(writeAsync(id, TrackFileFormat.KML).getAbsolutePath()), "gx:coord", null));
		File tcx = new File(writeAsync(id, TrackFileFormat.TCX).getAbsolutePath());
		List<Double> tcxLatitudes = new ArrayList<Double>();
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(tcx).getElementsByTagName("LatitudeDegrees");
		for (int i = 0; i < nodes.getLength(); i++) tcxLatitudes.add(Double.valueOf(nodes.item(i).getTextContent()));
		assertEquals(LATITUDES, tcxLatitudes);

		// Saved without a directory (RidesList.saveTrack): the format's folder in external storage.
		TrackWriter csvWriter = TrackWriterFactory.newWriter(app, utils, id, TrackFileFormat.CSV);
		// With no directory set, the file lands in the format's folder without the tmp level, as
		// the parent check below shows.
		csvWriter.writeTrack();
		assertTrue(csvWriter.wasSuccess());
		// On success the error message still holds a resource, the save-success string.
		assertEquals(R.string.sd_card_save_success, csvWriter.getErrorMessage());
		File csv = new File(csvWriter.getAbsolutePath());
		assertEquals(new File(fileUtils.buildExternalDirectoryPath("csv")), csv.getParentFile());
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(6, lines.size());
		for (int i = 0; i < 5; i++) {
			String[] fields = lines.get(i + 1).split(",");
			assertEquals(LATITUDES.get(i), Double.valueOf(fields[1]));
			assertEquals(400.0 + i, Double.parseDouble(fields[3]), 1e-9);
		}
	}

	/** As RideWithGPSUploader writes its upload: the form fields, then track_points as a JSON array. */
	@Test
	public void rwgpsFormDataHoldsFieldsAndPointArray() throws Exception {
		long id = storeTrack(5);
		TrackWriter writer = TrackWriterFactory.newWriter(app, utils, id, TrackFileFormat.RWGPS);
		writer.setDirectory(new File(fileUtils.buildExternalDirectoryPath("rwgps", "tmp")));
		// Credentials go on the inner RwgpsTrackWriter and must be set before writeTrack.
		RwgpsTrackWriter rwgps = (RwgpsTrackWriter) writer.getWriter();
		rwgps.setRWGPSUsername("rider@example.com");
		rwgps.setRWGPSPassword("secret");
		writer.writeTrack();
		assertTrue(writer.wasSuccess());
		String body = new String(Files.readAllBytes(new File(writer.getAbsolutePath()).toPath()), "UTF-8");
		List<String> names = new ArrayList<String>();
		String points = null;
		// Splitting on & works only because values arrive URL-encoded; a raw ampersand would cut
		// "Hills & lakes" into two fields.
		for (String field : body.trim().split("&")) {
			String[] pair = field.split("=", 2);
			String name = URLDecoder.decode(pair[0], "UTF-8");
			// track_points is listed by name only, keeping field order checkable, and its value is
			// decoded separately below.
			names.add(name + (name.equals("track_points") ? "" : "=" + URLDecoder.decode(pair[1].trim(), "UTF-8")));
			if (name.equals("track_points")) points = URLDecoder.decode(pair[1].replace("\n", ""), "UTF-8");
		}
		assertEquals(Arrays.asList("apikey=YOUR_RWGPS_API_KEY", "email=rider@example.com", "password=secret",
				"trip[name]=Ride 1", "trip[description]=Hills & lakes", "track_points", "points_of_interest="), names);
		JSONArray array = new JSONArray(points);
		assertEquals(5, array.length());
		for (int i = 0; i < 5; i++) {
			assertEquals(LATITUDES.get(i), array.getJSONObject(i).getDouble("y"), 1e-9);
			// t is the point's time in whole seconds: 1300000000000 ms + i s gives 1300000000 + i.
			assertEquals(1300000000L + i, array.getJSONObject(i).getLong("t"));
		}
	}

	@Test
	public void missingOrPointlessTrackFailsWithMessage() {
		final int[] completions = new int[1];
		Runnable count = new Runnable() {
			public void run() {
				completions[0]++;
			}
		};
		// No track 99 was stored.
		TrackWriter missing = TrackWriterFactory.newWriter(app, utils, 99, TrackFileFormat.GPX);
		missing.setOnCompletion(count);
		missing.writeTrack();
		assertFalse(missing.wasSuccess());
		assertEquals(R.string.error_track_does_not_exist, missing.getErrorMessage());

		// One stored point counts as no points: the write fails and leaves no file.
		TrackWriter onePoint = TrackWriterFactory.newWriter(app, utils, storeTrack(1), TrackFileFormat.GPX);
		onePoint.setOnCompletion(count);
		onePoint.writeTrack();
		assertFalse(onePoint.wasSuccess());
		assertEquals(R.string.error_track_has_no_points, onePoint.getErrorMessage());
		assertFalse(new File(onePoint.getAbsolutePath()).exists());
		// Completion ran once for each failed write, before writeTrack returned.
		assertEquals(2, completions[0]);
	}

	@Test
	public void cleanerKeepsNewFilesAndRemovesOldOnes() throws Exception {
		File dir = new File(fileUtils.buildExternalDirectoryPath("gpx", "tmp"));
		dir.mkdirs();
		File fresh = new File(dir, "fresh.gpx");
		File old = new File(dir, "old.gpx");
		assertTrue(fresh.createNewFile() && old.createNewFile());
		// Two hours old; clean removes it and keeps the new file, so its age limit lies between
		// the two.
		old.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
		TempFileCleaner.clean();
		assertTrue(fresh.exists());
		assertFalse(old.exists());
	}
}
