/*
 * Builds a form-encoded upload body for a track: writeHeader emits the account and trip fields and
 * opens a track_points value, the point methods append URL-encoded JSON-style point objects to
 * that value, and writeFooter adds an empty points_of_interest field. Every write method does
 * nothing until prepare has created the PrintWriter, and close returns the writer to that state.
 * The points form a valid array only if writeBeginTrack comes first, writeLocation handles the
 * middle points, and writeEndTrack comes last.
 */
package com.pellerel.velodroidlib.io;

import android.location.Location;
import android.util.Log;

import com.pellerel.velodroidlib.content.Track;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;

/**
 * Writes tracks as form-encoded RWGPS upload data
 */
public class RwgpsTrackWriter implements TrackFormatWriter {	
	/**
	 * Set by prepare and read by writeHeader, so prepare must run before the header is written.
	 */
	private Track track;
	String username = "test@test.example";
	String password = "pasword";

	public void setRWGPSUsername(String username) {
		this.username = username;
	}

	public void setRWGPSPassword(String password) {
		this.password = password;
	}
	
	// A print writer based on whatever kind of output stream we are given
    private PrintWriter pw = null;

    /**
     * prepare
     * Tell the writer what objects it will deal with. 
     * @param track the track that we will write
     * @param os the outputstream we will send the file to
     */
    public void prepare(Track track, OutputStream os) {
    	this.track = track;
    	// PrintWriter does not throw IOException, so write failures surface only through its
    	// checkError flag.
    	pw = new PrintWriter(os);
    }

    public String getExtension() {
    	return TrackWriterFactory.TrackFileFormat.RWGPS.getExtension();
    }

	/**
	 * writeHeader
	 */
	public void writeHeader() {
		try {
	        if(pw != null) {
		        pw.print("apikey=YOUR_RWGPS_API_KEY");
		        pw.print("&");
		        // String.valueOf turns a null username into the text "null" instead of letting
		        // encode fail.
		        pw.print("email="+URLEncoder.encode(String.valueOf(username), "UTF-8"));
		        pw.print("&");
		        pw.print("password="+URLEncoder.encode(String.valueOf(password), "UTF-8"));
		        pw.print("&");
		        // Field names are encoded too, so the brackets become %5B and %5D. A null name
		        // makes encode throw, and the catch logs it, leaving the header partly written.
		        pw.print(URLEncoder.encode("trip[name]", "UTF-8") +"=" + URLEncoder.encode(track.getName(), "UTF-8"));
		        pw.print("&");
		        pw.print(URLEncoder.encode("trip[description]", "UTF-8") +"=" + URLEncoder.encode(track.getDescription(), "UTF-8"));
		        pw.print("&");
		        // The value is left open here, and the point writes append to it.
		        pw.print("track_points=");
	        }
		} catch (Exception ex) {
			Log.e("Velodroid", ex.toString(), ex);
		}
	}
	
	
	/**
	 * writeFooter
	 */
	public void writeFooter() {
		try {
	        if(pw != null) {
		        // The ampersand ends the track_points value before the next field starts.
		        pw.print("&");
		        pw.print("points_of_interest=");
	        }
		} catch (Exception ex) {
			Log.e("Velodroid", ex.toString(), ex);
		}
	}
	
	/**
	 * writeBeginTrack
	 */
	public void writeBeginTrack(Location firstWayPoint) {
		try {
	        if(pw != null) {
		        // The Location time in milliseconds is divided by 1000 to give whole seconds, so
		        // 1500 ms becomes 1. This object opens the array and ends with a comma.
		        pw.println(URLEncoder.encode("[{\"x\": " + firstWayPoint.getLongitude() + ", \"y\": " + firstWayPoint.getLatitude() + ", \"e\": " +
											  firstWayPoint.getAltitude() + ", \"t\": " + firstWayPoint.getTime()/1000 + "},", "UTF-8"));
	        }
		} catch (Exception ex) {
			Log.e("Velodroid", ex.toString(), ex);
		}
	}
	
	/**
	 * writeEndTrack
	 */
	public void writeEndTrack(Location lastWayPoint) {
		try {
	        if(pw != null) {
		        // This object closes the array with no trailing comma, so it must be the last
		        // point written.
		        pw.println(URLEncoder.encode("{\"x\": " + lastWayPoint.getLongitude() + ", \"y\": " + lastWayPoint.getLatitude() + ", \"e\": " +
												  lastWayPoint.getAltitude() + ", \"t\": " + lastWayPoint.getTime()/1000 + "}]", "UTF-8"));
	        }
		} catch (Exception ex) {
			Log.e("Velodroid", ex.toString(), ex);
		}
	}
	
	// TODO: deal with segments
	public void writeOpenSegment() {
	}
	
	/**
	 * The segment methods write nothing, so segment boundaries never appear in the output.
	 */
	public void writeCloseSegment() {
	}
	
	/**
	 * writeLocation
	 */
	public void writeLocation(Location wayPoint) {
		try {
	        if(pw != null) {
		        // The trailing ", " is encoded as "%2C+".
		        pw.println(URLEncoder.encode("{\"x\": " + wayPoint.getLongitude() + ", \"y\": " + wayPoint.getLatitude() + ", \"e\": " +
						  wayPoint.getAltitude() + ", \"t\": " + wayPoint.getTime()/1000 + "}, ", "UTF-8"));
	        }
		} catch (Exception ex) {
			Log.e("Velodroid", ex.toString(), ex);
		}
		}
		
	    /**
	     * close
	     * Tell the writer that there will be no more objects. 
	     */
	    public void close() {
	    	if(pw != null) {
	    		pw.close();
	    		// Clearing the writer makes later write calls no-ops, and a second close does
	    		// nothing.
	    		pw = null;
	    	}
	    }
	    
	}
