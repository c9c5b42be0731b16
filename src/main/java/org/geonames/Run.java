/*
 * Sets the web service user name, then fetches the weather observation near coordinates 47.4, 8.5
 * and prints its observation time.
 */
package org.geonames;

import java.io.IOException;

public class Run {

	public static void main(String[] args) throws IOException, Exception {

		WebService.setUserName("sample_user");

		WeatherObservation weatherObservation = 
		    WebService.findNearByWeather (47.4, 8.5);
		
		System.out.println (weatherObservation.getObservationTime ());
	}

}
