/*
 * Writes a track as TCX for TrackWriter. writeBeginTrack opens an Activity, one Lap and its Track,
 * and fills the lap totals from the track's RideStatistics. Each point becomes a Trackpoint, and
 * writeEndTrack closes these elements and adds the escaped track name as Notes. prepare must run
 * first, since it supplies the track that writeBeginTrack reads.
 */
package com.pellerel.velodroidlib.io;

import android.location.Location;
import android.text.TextUtils;

import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.statistics.RideStatistics;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Writes tracks as TCX (Training Center Database v2): one biking activity of one lap, each
 * point with its time, position, elevation and, in the activity extension, its speed.
 */
public class TcxTrackWriter implements TrackFormatWriter {

	private Track track;
	private PrintWriter pw = null;

	public void prepare(Track track, OutputStream os) {
		this.track = track;
		pw = new PrintWriter(os);
	}

	public String getExtension() {
		return TrackWriterFactory.TrackFileFormat.TCX.getExtension();
	}

	public void writeHeader() {
		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		pw.println("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\""
				+ " xmlns:ax=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">");
		pw.println("<Activities>");
	}

	public void writeFooter() {
		pw.println("</Activities>");
		pw.println("</TrainingCenterDatabase>");
	}

	/** Opens the activity, its lap and its track with the first point. */
	public void writeBeginTrack(Location firstWayPoint) {
		RideStatistics stats = track.getStatistics();
		// The first point's time serves both as the activity Id and as the lap StartTime.
		String start = TrackWriter.formatTime(firstWayPoint.getTime());
		pw.println("<Activity Sport=\"Biking\">");
		pw.println("<Id>" + start + "</Id>");
		pw.println("<Lap StartTime=\"" + start + "\">");
		// getTotalTime is taken as milliseconds, so 5400000 becomes 5400.0 seconds; dividing by
		// 1000.0 keeps any fraction.
		pw.println("<TotalTimeSeconds>" + stats.getTotalTime() / 1000.0 + "</TotalTimeSeconds>");
		pw.println("<DistanceMeters>" + stats.getTotalDistance() + "</DistanceMeters>");
		pw.println("<MaximumSpeed>" + stats.getMaxSpeed() + "</MaximumSpeed>");
		// Calories are always written as 0, and Intensity and TriggerMethod are fixed values.
		pw.println("<Calories>0</Calories>");
		pw.println("<Intensity>Active</Intensity>");
		pw.println("<TriggerMethod>Manual</TriggerMethod>");
		pw.println("<Track>");
		writeLocation(firstWayPoint);
	}

	/** Ends the track, the lap and the activity with the last point. */
	public void writeEndTrack(Location lastWayPoint) {
		writeLocation(lastWayPoint);
		pw.println("</Track>");
		pw.println("</Lap>");
		pw.println("<Notes>" + TextUtils.htmlEncode(track.getName()) + "</Notes>");
		pw.println("</Activity>");
	}

	public void writeOpenSegment() {
	}

	public void writeCloseSegment() {
	}

	public void writeLocation(Location wayPoint) {
		pw.println("<Trackpoint>");
		pw.println("<Time>" + TrackWriter.formatTime(wayPoint.getTime()) + "</Time>");
		pw.println("<Position><LatitudeDegrees>" + wayPoint.getLatitude() + "</LatitudeDegrees><LongitudeDegrees>"
				+ wayPoint.getLongitude() + "</LongitudeDegrees></Position>");
		pw.println("<AltitudeMeters>" + wayPoint.getAltitude() + "</AltitudeMeters>");
		// Speed goes in the ax:TPX extension, whose namespace writeHeader declares under the ax
		// prefix.
		pw.println("<Extensions><ax:TPX><ax:Speed>" + wayPoint.getSpeed() + "</ax:Speed></ax:TPX></Extensions>");
		pw.println("</Trackpoint>");
	}

	public void close() {
		if (pw != null) {
			pw.close();
			pw = null;
		}
	}
}
