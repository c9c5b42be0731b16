/*
 * Reads one stored track and its points through MyTracksProviderUtils and feeds them to a
 * TrackFormatWriter in a fixed order, writing the result to a file. writeTrack runs this on the
 * caller's thread. writeTrackAsync runs it on a new thread and posts the completion runnable to
 * the main thread. Both leave the outcome in success, errorMessage and absolutePath for the
 * runnable to read.
 */
package com.pellerel.velodroidlib.io;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils.LocationIterator;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a stored track to a file through a TrackFormatWriter. The file is named after the track
 * and goes to the directory given by setDirectory, or else to the format's folder in external
 * storage. After writing, wasSuccess and getErrorMessage tell the outcome and the completion
 * runnable runs.
 */
public class TrackWriter {

	private final MyTracksProviderUtils providerUtils;
	private final long trackId;
	private final TrackFormatWriter writer;
	private File directory;
	private Runnable onCompletion;
	private boolean success;
	/**
	 * Starts as the missing-track message, so it reads as that until a write sets it.
	 */
	private int errorMessage = R.string.error_track_does_not_exist;
	private String absolutePath;

	TrackWriter(MyTracksProviderUtils providerUtils, long trackId, TrackFormatWriter writer) {
		this.providerUtils = providerUtils;
		this.trackId = trackId;
		this.writer = writer;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}

	/** Runs after writing: on the calling thread for writeTrack, on the main thread for writeTrackAsync. */
	public void setOnCompletion(Runnable onCompletion) {
		this.onCompletion = onCompletion;
	}

	/** The format writer, for settings of its own (the RWGPS credentials). */
	public TrackFormatWriter getWriter() {
		return writer;
	}

	public boolean wasSuccess() {
		return success;
	}

	/** A string resource id telling the outcome, failure or success. */
	public int getErrorMessage() {
		return errorMessage;
	}

	/** The path of the written file. */
	public String getAbsolutePath() {
		return absolutePath;
	}

	/** Writes the track on the calling thread, then runs the completion runnable. */
	public void writeTrack() {
		doWriteTrack();
		if (onCompletion != null) {
			onCompletion.run();
		}
	}

	/** Writes the track on a background thread, then runs the completion runnable on the main thread. */
	public void writeTrackAsync() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				doWriteTrack();
				if (onCompletion != null) {
					mainHandler.post(onCompletion);
				}
			}
		}.start();
	}

	private void doWriteTrack() {
		// Reset on each run, so an earlier success does not survive a failed later write.
		success = false;
		Track track = providerUtils.getTrack(trackId);
		if (track == null) {
			errorMessage = R.string.error_track_does_not_exist;
			return;
		}
		File dir = directory != null ? directory
				: new File(new FileUtils().buildExternalDirectoryPath(writer.getExtension()));
		// Characters not allowed in file names (backslash, slash, colon, star, question mark,
		// quote, angle brackets, bar) become underscores, so "Ride 1/2" gives "Ride 1_2". A name
		// that trims to nothing falls back to the track id, as in "17.gpx".
		String name = track.getName().replaceAll("[\\\\/:*?\"<>|]", "_").trim();
		File file = new File(dir, (name.length() > 0 ? name : String.valueOf(trackId)) + "." + writer.getExtension());
		OutputStream out;
		try {
			// The result of mkdirs is not checked: a folder that cannot be made shows up as the
			// FileNotFoundException of FileOutputStream, which is an IOException. An existing file
			// with the same name is overwritten.
			dir.mkdirs();
			out = new FileOutputStream(file);
		} catch (IOException e) {
			Log.e("Velodroid", "Cannot write " + file, e);
			errorMessage = R.string.error_external_storage_not_writable;
			return;
		}
		absolutePath = file.getAbsolutePath();
		LocationIterator it = providerUtils.getLocationIterator(trackId, 0, false,
				MyTracksProviderUtils.DEFAULT_LOCATION_FACTORY);
		try {
			if (!it.hasNext()) {
				errorMessage = R.string.error_track_has_no_points;
				return;
			}
			Location first = it.next();
			if (!it.hasNext()) {
				// The first point opens the track and the last one ends it: two are needed.
				errorMessage = R.string.error_track_has_no_points;
				return;
			}
			writer.prepare(track, out);
			writer.writeHeader();
			writer.writeBeginTrack(first);
			writer.writeOpenSegment();
			// One point is always held back so that the last one reaches writeEndTrack. With
			// points p1 to p4, p1 opens the track, p2 and p3 go to writeLocation and p4 ends it;
			// with two points the loop writes nothing.
			Location location = it.next();
			while (it.hasNext()) {
				writer.writeLocation(location);
				location = it.next();
			}
			writer.writeCloseSegment();
			writer.writeEndTrack(location);
			writer.writeFooter();
			success = true;
			errorMessage = R.string.sd_card_save_success;
			if (Constants.DEBUG) Log.d("Velodroid", "TrackWriter: wrote " + absolutePath);
		} finally {
			// Runs on every exit once the file is open, early returns included. writer.close does
			// nothing when prepare never ran, and any failure, fewer than two points among them,
			// deletes the file so that no partial file stays.
			it.close();
			writer.close();
			try {
				out.close();
			} catch (IOException e) {
				Log.e("Velodroid", e.toString(), e);
			}
			if (!success) {
				file.delete();
			}
		}
	}

	/** The time as ISO 8601 in UTC, as the file formats write it. */
	static String formatTime(long time) {
		// A new formatter on each call, because SimpleDateFormat keeps internal state and
		// asynchronous writes may format times at the same moment.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}
}
