/*
 * Deletes files older than an hour from each format's tmp folder in external storage.
 */
package com.pellerel.velodroidlib.io;

import android.util.Log;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.utils.FileUtils;

import java.io.File;

/**
 * Removes the ride files written to the formats' "tmp" folders for sending and uploading. A file
 * is kept for an hour, so one that another app is still reading is not pulled away.
 */
public class TempFileCleaner {

	/**
	 * One hour: 60 × 60 × 1000 = 3,600,000 ms.
	 */
	private static final long MAX_AGE_MS = 60 * 60 * 1000L;

	public static void clean() {
		FileUtils fileUtils = new FileUtils();
		long oldest = System.currentTimeMillis() - MAX_AGE_MS;
		for (TrackWriterFactory.TrackFileFormat format : TrackWriterFactory.TrackFileFormat.values()) {
			// listFiles gives null when the folder is missing or cannot be listed, and that format
			// is then skipped.
			File[] files = new File(fileUtils.buildExternalDirectoryPath(format.getExtension(), "tmp")).listFiles();
			if (files == null) continue;
			for (File file : files) {
				// delete is tried only on files modified before the cutoff, and the log line
				// follows only a successful delete.
				if (file.lastModified() < oldest && file.delete() && Constants.DEBUG) {
					Log.d("Velodroid", "TempFileCleaner: removed " + file);
				}
			}
		}
	}
}
