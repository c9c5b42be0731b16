/*
 * Writes a track as comma-separated text for TrackWriter: prepare wraps the stream and writeHeader
 * writes the column names. The first point, each middle point and the last point each become one
 * line of time, latitude, longitude, altitude and speed. The segment calls add nothing.
 */
package com.pellerel.velodroidlib.io;

import android.location.Location;

import com.pellerel.velodroidlib.content.Track;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Writes tracks as CSV: a line of column names, then one line per point.
 */
public class CsvTrackWriter implements TrackFormatWriter {

	private PrintWriter pw = null;

	public void prepare(Track track, OutputStream os) {
		pw = new PrintWriter(os);
	}

	public String getExtension() {
		return TrackWriterFactory.TrackFileFormat.CSV.getExtension();
	}

	public void writeHeader() {
		pw.println("Time,Latitude,Longitude,Elevation (m),Speed (m/s)");
	}

	public void writeFooter() {
	}

	public void writeBeginTrack(Location firstWayPoint) {
		writeLocation(firstWayPoint);
	}

	public void writeEndTrack(Location lastWayPoint) {
		writeLocation(lastWayPoint);
	}

	public void writeOpenSegment() {
	}

	public void writeCloseSegment() {
	}

	public void writeLocation(Location wayPoint) {
		// Values are joined unquoted, and the time is UTC ISO 8601 from TrackWriter.formatTime.
		pw.println(TrackWriter.formatTime(wayPoint.getTime()) + "," + wayPoint.getLatitude() + ","
				+ wayPoint.getLongitude() + "," + wayPoint.getAltitude() + "," + wayPoint.getSpeed());
	}

	public void close() {
		if (pw != null) {
			pw.close();
			pw = null;
		}
	}
}
