/*
 * Tests the geonames sample entry point and WebService. main's console output is captured by
 * swapping System.out for a UTF-8 stream, which is restored in finally. The output is then
 * compared with the expected observation time, and a call without a user name must raise
 * IOException.
 */
package org.geonames;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;

public class RunTest {

	@Test
	public void printsObservationTimeOfNearestStation() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// The encoding is fixed to UTF-8 so that out.toString("UTF-8") below decodes the output
		// the same way on any platform charset.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Run.main(new String[0]);
		} finally {
			// Restored even if main throws, so later tests print to the real console.
			System.setOut(console);
		}
		// Zürich-Fluntern (about 5.5 km away) is nearer to (47.4, 8.5) than Zürich Airport (about 8 km).
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Date.toString prints in the default time zone, so the expected time is parsed as UTC and
		// then printed the same way as main's output.
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(utc.parse("2024-06-01 11:50:00").toString(), out.toString("UTF-8").trim());
	}

	@Test(expected = IOException.class)
	public void callWithoutUserNameFails() throws Exception {
		WebService.setUserName(null);
		WebService.findNearbyPlaceName(47.4, 8.5);
	}
}
