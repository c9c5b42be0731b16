/*
 * One shared instance is made on the first getInstance call, and the method is synchronized so two
 * threads cannot make two. The adapter it hands out is always an Api26Adapter, fixed when the
 * instance is made.
 */
package com.pellerel.velodroidlib.utils;

import android.os.Build;

/**
 * What the platform the app runs on offers, by its API level, and the ApiPlatformAdapter for it.
 */
public class ApiFeatures {
	private static ApiFeatures instance;
	private final ApiPlatformAdapter apiPlatformAdapter = new Api26Adapter();

	public static synchronized ApiFeatures getInstance() {
		if (instance == null) {
			instance = new ApiFeatures();
		}
		return instance;
	}

	/** Text-to-speech came with API level 4 (Donut). */
	public boolean hasTextToSpeech() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT;
	}

	public ApiPlatformAdapter getApiPlatformAdapter() {
		return apiPlatformAdapter;
	}
}
