/*
 * Converts between the list's string values and the int kept in the shared preferences: writing
 * parses the chosen string, and reading formats the stored int.
 */
package com.pellerel.velodroidlib;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose entry values are numbers, stored as an int, since the app reads these
 * settings with getInt.
 */
public class IntegerListPreference extends ListPreference {

	public IntegerListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// When the key is not stored, the default string is returned, so the 0 passed to
		// getPersistedInt below never shows.
		if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
			return defaultReturnValue;
		}
		return String.valueOf(getPersistedInt(0));
	}
}
