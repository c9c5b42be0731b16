/*
 * Builds path strings only; nothing here checks or creates the directories.
 */
package com.pellerel.velodroidlib.utils;

import android.os.Environment;

import java.io.File;

/**
 * Paths of the app's files in external storage.
 */
public class FileUtils {

	/** The app's folder in the root of external storage. */
	private static final String SDCARD_TOP_DIR = "Velodroid";

	/**
	 * The app's folder in external storage joined with the given parts, for example
	 * buildExternalDirectoryPath("gpx", "tmp") gives <storage>/Velodroid/gpx/tmp.
	 */
	public String buildExternalDirectoryPath(String... components) {
		StringBuilder path = new StringBuilder(Environment.getExternalStorageDirectory().getPath())
				.append(File.separatorChar).append(SDCARD_TOP_DIR);
		// Each component is joined as given with File.separatorChar, so a component holding
		// separators adds deeper levels. With no components, the result is the app folder itself.
		for (String component : components) {
			path.append(File.separatorChar).append(component);
		}
		return path.toString();
	}
}
