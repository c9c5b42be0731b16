/*
 * Writes a track as GPX for TrackWriter, which calls prepare, writeHeader, writeBeginTrack,
 * writeLocation for each middle point, writeEndTrack and writeFooter in that order.
 * writeBeginTrack opens trk and trkseg and writeEndTrack closes them, so the file always holds one
 * segment. The name and description come from the track kept by prepare.
 */
package com.pellerel.velodroidlib.io;

import android.location.Location;
import android.text.TextUtils;

import com.pellerel.velodroidlib.content.Track;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Writes tracks as GPX 1.1: one track of one segment, each point with its position, elevation
 * and time.
 */
public class GpxTrackWriter implements TrackFormatWriter {

	private Track track;
	private PrintWriter pw = null;

	public void prepare(Track track, OutputStream os) {
		this.track = track;
		pw = new PrintWriter(os);
	}

	public String getExtension() {
		return TrackWriterFactory.TrackFileFormat.GPX.getExtension();
	}

	public void writeHeader() {
		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		pw.println("<gpx version=\"1.1\" creator=\"Velodroid\" xmlns=\"http://www.topografix.com/GPX/1/1\">");
	}

	public void writeFooter() {
		pw.println("</gpx>");
	}

	/** Opens the track and its segment with the first point. */
	public void writeBeginTrack(Location firstWayPoint) {
		pw.println("<trk>");
		// htmlEncode escapes characters such as & and <, so the name cannot break the XML.
		pw.println("<name>" + TextUtils.htmlEncode(track.getName()) + "</name>");
		pw.println("<desc>" + TextUtils.htmlEncode(track.getDescription()) + "</desc>");
		pw.println("<trkseg>");
		writeLocation(firstWayPoint);
	}

	/** Ends the segment and the track with the last point. */
	public void writeEndTrack(Location lastWayPoint) {
		writeLocation(lastWayPoint);
		pw.println("</trkseg>");
		pw.println("</trk>");
	}

	// One segment per track: writeBeginTrack and writeEndTrack open and close it.
	public void writeOpenSegment() {
	}

	public void writeCloseSegment() {
	}

	public void writeLocation(Location wayPoint) {
		// Each point gets position, elevation and time; speed is not written.
		pw.println("<trkpt lat=\"" + wayPoint.getLatitude() + "\" lon=\"" + wayPoint.getLongitude() + "\">");
		pw.println("<ele>" + wayPoint.getAltitude() + "</ele>");
		pw.println("<time>" + TrackWriter.formatTime(wayPoint.getTime()) + "</time>");
		pw.println("</trkpt>");
	}

	/**
	 * Closing the PrintWriter also closes the stream given to prepare; setting pw to null makes a
	 * second close do nothing.
	 */
	public void close() {
		if (pw != null) {
			pw.close();
			pw = null;
		}
	}
}
