/*
 * Writes a track as KML for TrackWriter. A gx:Track lists all its when elements before its
 * gx:coord elements, so writeLocation prints each time at once and appends the coordinate to
 * coords. writeEndTrack prints the gathered coordinates after the last when, so the i-th time and
 * the i-th coordinate describe the same point.
 */
package com.pellerel.velodroidlib.io;

import android.location.Location;
import android.text.TextUtils;

import com.pellerel.velodroidlib.content.Track;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Writes tracks as KML 2.2: a placemark holding a gx:Track, whose when elements (the points'
 * times) come first and whose gx:coord elements (longitude, latitude and elevation) follow in the
 * same order, so the coordinates are held until the track ends.
 */
public class KmlTrackWriter implements TrackFormatWriter {

	private Track track;
	private PrintWriter pw = null;
	/**
	 * Cleared in prepare, so a reused writer does not repeat an earlier track's points.
	 */
	private final StringBuilder coords = new StringBuilder();

	public void prepare(Track track, OutputStream os) {
		this.track = track;
		pw = new PrintWriter(os);
		coords.setLength(0);
	}

	public String getExtension() {
		return TrackWriterFactory.TrackFileFormat.KML.getExtension();
	}

	public void writeHeader() {
		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		pw.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
		pw.println("<Document>");
	}

	public void writeFooter() {
		pw.println("</Document>");
		pw.println("</kml>");
	}

	public void writeBeginTrack(Location firstWayPoint) {
		pw.println("<Placemark>");
		pw.println("<name>" + TextUtils.htmlEncode(track.getName()) + "</name>");
		pw.println("<description>" + TextUtils.htmlEncode(track.getDescription()) + "</description>");
		pw.println("<gx:Track>");
		writeLocation(firstWayPoint);
	}

	public void writeEndTrack(Location lastWayPoint) {
		writeLocation(lastWayPoint);
		// Printing the StringBuilder writes all of its text; each held coordinate already ends
		// with a newline.
		pw.print(coords);
		pw.println("</gx:Track>");
		pw.println("</Placemark>");
	}

	public void writeOpenSegment() {
	}

	public void writeCloseSegment() {
	}

	public void writeLocation(Location wayPoint) {
		pw.println("<when>" + TrackWriter.formatTime(wayPoint.getTime()) + "</when>");
		// A KML coordinate goes longitude, latitude, altitude, e.g. "<gx:coord>2.35 48.85
		// 35.0</gx:coord>".
		coords.append("<gx:coord>").append(wayPoint.getLongitude()).append(' ').append(wayPoint.getLatitude())
				.append(' ').append(wayPoint.getAltitude()).append("</gx:coord>\n");
	}

	public void close() {
		if (pw != null) {
			pw.close();
			pw = null;
		}
	}
}
