// Stand-in for the geonames web-service client (org.geonames.Toponym), which no registry serves:
// a named place, as WebService reads it from places.csv.
package org.geonames;

/**
 * Only the name is held, unlike the library class.
 */
public class Toponym {
	private final String name;

	Toponym(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
