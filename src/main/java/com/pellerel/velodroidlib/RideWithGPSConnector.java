/*
 * Fetches a user's RideWithGPS routes with HTTP GET requests. getMyRides first looks up the
 * account for the given e-mail and password to get its user id. It then pages through the route
 * search, appending each page until the reported count is reached. rideWithGPSRequest performs one
 * request and returns the body text, or null on any failure; getMyRides turns any failure into an
 * empty array.
 */
package com.pellerel.velodroidlib;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class RideWithGPSConnector {
	
	private static final String TAG = "RIDEWITHGPSCONNECTOR";
	private static final String API = "https://www.ridewithgps.com";
	private static final String ME = "/users/current.json?apikey=%s&email=%s&password=%s";
	private static final String RIDES = "/routes/search.json?search[user_id]=%s&apikey=%s&search[offset]=%s&search[sort_by]=created+desc";
	
	public static JSONArray getMyRides(String userEmail, String userPass)
	{
		String response;
		JSONArray jArray = null;
		try {
			response = rideWithGPSRequest( String.format(ME, "YOUR_RWGPS_API_KEY", URLEncoder.encode(userEmail, "UTF-8"), URLEncoder.encode(userPass, "UTF-8")) );
			JSONObject jObject  = new JSONObject(response);
			JSONObject user = jObject.getJSONObject("user");
			long userId = user.getLong("id");
			// The first page uses offset 0; later requests use the number of results collected so
			// far.
			response = rideWithGPSRequest( String.format(RIDES, Long.toString(userId), "YOUR_RWGPS_API_KEY", 0) );
			JSONObject outerObject = new JSONObject(response);
			int numberOfRecords = outerObject.getInt("results_count");
			jArray = outerObject.getJSONArray("results");
			// if there are more records, we need to call again, with an offset
			if ( jArray.length() < numberOfRecords ){
				// Example: results_count 45 with a first page of 20 gives requests at offsets 20
				// and 40, stopping once 45 are held. If the server returns fewer than it counted,
				// the empty-page break is the only exit.
				while ( jArray.length() < numberOfRecords ){
					response = rideWithGPSRequest( String.format(RIDES, Long.toString(userId), "YOUR_RWGPS_API_KEY", jArray.length()) );
					
					JSONArray nextPage = new JSONObject(response).getJSONArray("results");
					// stop paging when the server returns no more results
					if (nextPage.length() == 0) {
						break;
					}
					for (int i=0; i < nextPage.length(); i++)
				    {
				        jArray.put(nextPage.getJSONObject(i));
				    }
				}
			}
		} catch (Exception e) {
			// Any failure, including a null response that fails to parse, discards partial
			// results, so the method returns an empty array and never null.
			Log.d(TAG, "error when parsing");
			jArray = new JSONArray();
		}
		
		return jArray;
	}
	
	
	private static String rideWithGPSRequest(String requestURL){
		HttpURLConnection urlConnection = null;
		String returnString = null;
		try {
			// The request string is appended to Constants.rwgpsWwwUrl(), so it must begin with a
			// path.
			URL url = new URL(Constants.rwgpsWwwUrl() + requestURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			Log.d(TAG,"response code:" + urlConnection.getResponseCode());
			Log.d(TAG,"response msg:" + urlConnection.getResponseMessage());
			Log.d(TAG,"URL:" + url.getHost() + url.getPath());

			// getInputStream throws for error status codes, and the catch turns that into a null
			// return.
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			
			returnString = inputStreamToString(in).toString(); 
			Log.d(TAG,"response length:" + returnString.length());
			
		} catch (Exception e) {
			Log.e(TAG, "Exception during request", e);
		
		} finally {
			// Runs on both success and failure; by then the body has already been copied into a
			// string.
			if (urlConnection != null) {
				urlConnection.disconnect(); 
			}
		}
		return returnString;
	}
	
	/**
	 * Line terminators are dropped when the lines are joined; the reader uses the platform default
	 * charset.
	 */
	private static StringBuilder inputStreamToString(InputStream is) throws IOException {
	    String line = "";
	    StringBuilder total = new StringBuilder();
	    
	    // Wrap a BufferedReader around the InputStream
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));

	    // Read response until the end
	    while ((line = rd.readLine()) != null) { 
	        total.append(line); 
	    }
	    
	    // Return full response
	    return total;
	}

}
