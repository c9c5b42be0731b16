/*
 * Maps a TrackFileFormat to its TrackFormatWriter and wraps that in a TrackWriter for one track.
 * The enum also holds each format's extension, which TrackWriter and TempFileCleaner use to name
 * files and folders.
 */
package com.pellerel.velodroidlib.io;

import android.content.Context;

import com.pellerel.velodroidlib.content.MyTracksProviderUtils;

/**
 * Makes the TrackWriter that writes a stored track in one of the file formats.
 */
public class TrackWriterFactory {

	/** The file formats a track can be written in, with their file extension and mime type. */
	public enum TrackFileFormat {
		GPX("gpx", "application/gpx+xml"),
		KML("kml", "application/vnd.google-earth.kml+xml"),
		CSV("csv", "text/csv"),
		TCX("tcx", "application/vnd.garmin.tcx+xml"),
		/** The form data of a RideWithGPS trip upload. */
		RWGPS("rwgps", "application/x-www-form-urlencoded");

		/**
		 * Used both as the file extension and as the name of the format's folder in external
		 * storage.
		 */
		private final String extension;
		private final String mimeType;

		TrackFileFormat(String extension, String mimeType) {
			this.extension = extension;
			this.mimeType = mimeType;
		}

		public String getExtension() {
			return extension;
		}

		public String getMimeType() {
			return mimeType;
		}
	}

	/**
	 * A writer of the track trackId in the given format. The track is read when the writer runs,
	 * so a missing track shows up then, as a failure with its message.
	 */
	public static TrackWriter newWriter(Context context, MyTracksProviderUtils providerUtils, long trackId,
			TrackFileFormat format) {
		return new TrackWriter(providerUtils, trackId, newFormatWriter(format));
	}

	private static TrackFormatWriter newFormatWriter(TrackFileFormat format) {
		// RWGPS reaches the default branch, so a format added to the enum without its own case
		// here would also get an RwgpsTrackWriter.
		switch (format) {
		case GPX:
			return new GpxTrackWriter();
		case KML:
			return new KmlTrackWriter();
		case CSV:
			return new CsvTrackWriter();
		case TCX:
			return new TcxTrackWriter();
		default:
			return new RwgpsTrackWriter();
		}
	}
}
