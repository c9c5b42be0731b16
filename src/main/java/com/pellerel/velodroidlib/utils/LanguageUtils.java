/*
 * Applies a user-chosen language to activities and services by replacing the default Locale and
 * the base context's resource configuration. The chosen code is cached in the static sLang. A null
 * value means it has not yet been read from the "VelodroidSettings" preferences, and an empty
 * string means keep the system language.
 */
package com.pellerel.velodroidlib.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.pellerel.velodroidlib.R;

import java.util.Locale;

/**
 * Provides utility functions for changing the language.
 */
public class LanguageUtils {
	private static String sLang = null;

	/**
	 * Changes to the new language and restarts the activity.
	 */
	public static void changeToLanguage(Activity component, String newLang) {
		// Only the in-memory value changes here; the restarted activity picks it up if its
		// creation calls onActivityCreateSetLanguage.
		sLang = newLang;
		component.finish();
		component.startActivity(new Intent(component, component.getClass()));
	}

	public static void onActivityCreateSetLanguage(Activity activity) {
		if (sLang == null) {
			SharedPreferences settings = activity.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
			sLang = settings.getString(activity.getString(R.string.language_key), "");
		}
		if (!"".equals(sLang)) {
			// sLang is used as a language code, so "fr" gives a French locale for later resource
			// lookups.
			Locale locale = new Locale(sLang);
			Locale.setDefault(locale);
			Configuration config = new Configuration(activity.getBaseContext().getResources().getConfiguration());
			config.locale = locale;

			activity.getBaseContext().getResources()
					.updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
		}
	}

	/**
	 * Same steps as the activity version, applied to the service's base context.
	 */
	public static void onServiceCreateSetLanguage(Service service) {
		if (sLang == null) {
			SharedPreferences settings = service.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
			sLang = settings.getString(service.getString(R.string.language_key), "");
		}
		if (!"".equals(sLang)) {
			Locale locale = new Locale(sLang);
			Locale.setDefault(locale);
			Configuration config = new Configuration(service.getBaseContext().getResources().getConfiguration());
			config.locale = locale;

			service.getBaseContext().getResources()
					.updateConfiguration(config, service.getBaseContext().getResources().getDisplayMetrics());
		}
	}
}
