package com.pellerel.velodroidlib.io;

import android.location.Location;

import com.pellerel.velodroidlib.content.Track;

import java.io.OutputStream;

/**
 * A template for writers of track file formats, using outputstreams.
 */
public interface TrackFormatWriter {
	/**
	 * prepare
	 * Tell the writer what track we are working with. 
	 * 
	 * @param track the track that we will write
	 * @param os the os we will send the file to
	 */
	void prepare(Track track, OutputStream os);
	
	/**
	 * getExtension
	 */
	String getExtension();
	
	/**
	 * writeHeader
	 */
	void writeHeader();
	
	/**
	 * writeFooter
	 */
	void writeFooter();
	
	/**
	 * writeBeginTrack
	 */
	void writeBeginTrack(Location firstWayPoint);
	
	/**
	 * writeEndTrack
	 */
	void writeEndTrack(Location lastWayPoint);
	
	/**
	 * writeOpenSegment
	 */
	void writeOpenSegment();
	
	/**
	 * writeCloseSegment
	 */
	void writeCloseSegment();
	
	/**
	 * writeLocation
	 */
	void writeLocation(Location wayPoint);
	
    /**
     * close
     * Tell the writer that there will be no more objects. 
     */
    void close();
}
