// Stand-in for the geonames web-service client (org.geonames.WeatherObservation), which no registry
// serves: the latest observation of a weather station, as WebService reads it from places.csv.
package org.geonames;

import java.util.Date;

/**
 * Only the time is held, unlike the library class, which also carries the readings.
 */
public class WeatherObservation {
	private final Date observationTime;

	WeatherObservation(Date observationTime) {
		this.observationTime = observationTime;
	}

	public Date getObservationTime() {
		return observationTime;
	}
}
