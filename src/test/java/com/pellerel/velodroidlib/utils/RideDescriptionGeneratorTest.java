/*
 * Tests the language-specific ride description generators. Each test builds a Track with a total
 * distance of 12345, start and stop place names and a trip id, and compares the Twitter or
 * Facebook text with strings assembled from the app's resources. assertBranches walks five
 * combinations of empty and filled place names for one generator. Other tests switch the resource
 * locale to check that no English fragment leaks into translated texts. A final test toggles a
 * shared preference to check when a trip link is appended at the end.
 */
package com.pellerel.velodroidlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.content.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RideDescriptionGeneratorTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The track's total distance is set to 12345, but the expected text formats 12.345, so the
	 * generators are expected to divide by 1000 before applying DISTANCE_FORMAT and appending the
	 * kilometre string.
	 */
	private final String km = Constants.DISTANCE_FORMAT.format(12.345) + context.getString(R.string.kilometre);

	private static Track track(String start, String stop, long tripId) {
		Track track = new Track();
		track.getStatistics().setTotalDistance(12345);
		track.setStartLocation(start);
		track.setStopLocation(stop);
		// A tripId of -1 is used where no trip link should appear;
		// tripLinkOnlyWithATripIdAndTheSettingOn checks that no link is appended for it.
		track.setRwgpsTripId(tripId);
		return track;
	}

	private String s(int id) {
		return context.getString(id);
	}

	/** Checks the none, loop, from-to, only-stop and only-start texts, in that order. */
	private void assertBranches(RideDescriptionGenerator generator, String... expected) {
		// An empty string means the place is unknown, and equal start and stop names make the loop
		// case.
		String[][] places = { { "", "" }, { "Baden", "Baden" }, { "Baden", "Zug" }, { "", "Zug" }, { "Baden", "" } };
		// Every Twitter text is expected to end with the same tracked-by, app name and on-Android
		// strings, so each branch differs only in its leading sentence.
		String suffix = s(R.string.description_generator_tracked_by) + s(R.string.twitter_app_name)
				+ s(R.string.description_generator_on_android);
		for (int i = 0; i < places.length; i++) {
			// The true argument gives kilometres here; englishBranches shows that false gives
			// miles.
			assertEquals(expected[i] + suffix,
					generator.getRideDescriptionForTwitter(track(places[i][0], places[i][1], -1), true, context));
		}
	}

	@Test
	public void englishBranches() {
		// In English the loop case reads "a … loop from", and a lone start or a lone stop becomes
		// "from" or "to" respectively.
		assertBranches(new EnglishRideDescriptionGenerator(), "Rode " + km + ". ", "Rode a " + km + " loop from Baden. ",
				"Rode " + km + " from Baden to Zug. ", "Rode " + km + " to Zug. ", "Rode " + km + " from Baden. ");
		// With false the distance is in miles: 12.345 × 0.621371192 ≈ 7.67, formatted with the
		// same DISTANCE_FORMAT and followed by the mile string.
		String miles = Constants.DISTANCE_FORMAT.format(12.345 * 0.621371192) + s(R.string.mile);
		assertTrue(new EnglishRideDescriptionGenerator().getRideDescriptionForFacebook(track("", "", -1), false, context)
				.startsWith("Rode " + miles + ". " + s(R.string.description_generator_tracked_by)));
	}

	@Test
	public void spanishBranches() {
		String ride = "Ha terminado un viaje de " + km;
		// Spanish has no separate loop wording, so the loop case and the only-start case both read
		// "de Baden".
		assertBranches(new SpanishRideDescriptionGenerator(), ride + ". ", ride + " de Baden. ", ride + " de Baden a Zug. ",
				ride + " a Zug. ", ride + " de Baden. ");
	}

	@Test
	public void frenchBranches() {
		String ride = "Vient de terminer un trajet de " + km;
		// French has its own loop sentence ("une boucle … autour de"), and its only-stop text
		// takes the ending_at resource instead of a literal word.
		assertBranches(new FrenchRideDescriptionGenerator(), ride + ". ", "Vient de terminer une boucle de " + km + " autour de Baden. ",
				ride + " entre Baden et Zug. ", ride + s(R.string.ending_at) + "Zug. ", ride + " au départ de Baden. ");
	}

	@Test
	public void japaneseBranches() {
		// Japanese puts the place names first and the distance with the ride-finished text last. A
		// loop uses the description_generator_at string after the single place name.
		String done = km + s(R.string.description_generator_ride_finished);
		String from = s(R.string.description_generator_from);
		String to = s(R.string.description_generator_to);
		assertBranches(new JapaneseRideDescriptionGenerator(), done, "Baden" + s(R.string.description_generator_at) + done,
				"Baden" + from + "Zug" + to + done, "Zug" + to + done, "Baden" + from + done);
	}

	@Test
	public void sharedTextsInSpanishFrenchAndJapaneseHoldNoEnglish() {
		String[] languages = { "es", "fr", "ja" };
		RideDescriptionGenerator[] generators = { new SpanishRideDescriptionGenerator(), new FrenchRideDescriptionGenerator(),
				new JapaneseRideDescriptionGenerator() };
		String text = null;
		for (int i = 0; i < languages.length; i++) {
			// setQualifiers switches Robolectric's resource configuration, so every resource
			// string read afterwards comes from that language's translations.
			RuntimeEnvironment.setQualifiers(languages[i]);
			// The only-stop text is checked too, because French builds it from ending_at, and the
			// " ending at " probe would catch that resource if it were untranslated.
			String stopOnly = generators[i].getRideDescriptionForFacebook(track("", "Winterthur", 77), true, context);
			text = generators[i].getRideDescriptionForFacebook(track("Zürich", "Winterthur", 77), true, context);
			for (String english : new String[] { "Tracked by", "ride finished", "More:", " on Android", " ending at " }) {
				assertFalse(languages[i] + ": " + text, text.contains(english));
				assertFalse(languages[i] + ": " + stopOnly, stopOnly.contains(english));
			}
		}
		// After the loop, text holds the Japanese from-to text, so this checks that the translated
		// resources join into one Japanese sentence.
		assertTrue(text.startsWith("ZürichからWinterthurまで" + km + "のライドを完了しました。"));
	}

	@Test
	public void tripLinkOnlyWithATripIdAndTheSettingOn() {
		RideDescriptionGenerator[] generators = { new EnglishRideDescriptionGenerator(), new SpanishRideDescriptionGenerator(),
				new FrenchRideDescriptionGenerator(), new JapaneseRideDescriptionGenerator() };
		String link = s(R.string.description_generator_more) + s(R.string.rwgps_trip_link_prefix) + "77";
		String end = s(R.string.description_generator_on_android);
		for (RideDescriptionGenerator generator : generators) {
			for (boolean on : new boolean[] { true, false }) {
				// The setting is stored in the VelodroidSettings preferences under the
				// use_rwgps_link_for_share_key string. commit() writes it synchronously, so the
				// generator calls right after it already see the new value.
				context.getSharedPreferences("VelodroidSettings", 0).edit()
						.putBoolean(s(R.string.use_rwgps_link_for_share_key), on).commit();
				// With the setting on, the text must end with on_android followed by More:, the
				// trip link prefix and the id 77. With the setting off, it must end with
				// on_android alone.
				String expected = on ? end + link : end;
				String facebook = generator.getRideDescriptionForFacebook(track("Baden", "Zug", 77), true, context);
				String twitter = generator.getRideDescriptionForTwitter(track("Baden", "Zug", 77), true, context);
				// Only the tail is compared, so each language's leading sentence plays no part
				// here.
				assertEquals(expected, facebook.substring(facebook.length() - expected.length()));
				assertEquals(expected, twitter.substring(twitter.length() - expected.length()));
				// With tripId -1 no link is added, even while the setting is on.
				facebook = generator.getRideDescriptionForFacebook(track("Baden", "Zug", -1), true, context);
				assertEquals(end, facebook.substring(facebook.length() - end.length()));
			}
		}
	}
}
