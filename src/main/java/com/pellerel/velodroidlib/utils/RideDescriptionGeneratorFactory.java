package com.pellerel.velodroidlib.utils;

import android.util.Log;

import com.pellerel.velodroidlib.Constants;

import java.util.Locale;

/** Provides 1 method, which returns the correct RideDescriptionGenerator based on current locale */
public class RideDescriptionGeneratorFactory {
	
	/** Instance of the proper language-specific generator for the current device locale*/
	private static RideDescriptionGenerator localRideDescriptionGenerator;
	
	static {
		//get the user's current language
		String lang = Locale.getDefault().getLanguage();
		if (Constants.DEBUG) Log.d("Velodroid", "RideDescGenFactory: Lang is " + lang);
		
		// The language is read once, when the class loads. A later locale change has no effect
		// until the process restarts, and any other language gets English.
		if (lang.equals("es"))
			localRideDescriptionGenerator = new SpanishRideDescriptionGenerator();
		else if (lang.equals("fr"))
			localRideDescriptionGenerator = new FrenchRideDescriptionGenerator();
		else if (lang.equals("ja"))
			localRideDescriptionGenerator = new JapaneseRideDescriptionGenerator();
		else //default string language
			localRideDescriptionGenerator = new EnglishRideDescriptionGenerator();
	}
	/**Gets the proper RideDescriptionGenerator for the current locale
	 * @return RideDescriptionGenerator The correct subclass of RideDescriptionGenerator for the user's device locale
	 */
	public static RideDescriptionGenerator getGenerator() {
		if (Constants.DEBUG) Log.d("Velodroid", "RideDescGenFactory: Get Gen");
		// Every caller gets the same shared instance.
		return localRideDescriptionGenerator;
	}
}
