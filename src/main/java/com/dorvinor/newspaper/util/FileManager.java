package com.dorvinor.newspaper.util;

import android.os.Environment;

import com.dorvinor.newspaper.CONFIG;

/**
 * Where the app keeps its editions: each under getArchiveDir() + key + "/".
 */
public class FileManager {

	public static String getArchiveDir() {
		return Environment.getExternalStorageDirectory().getPath() + "/" + CONFIG.MAIN_FOLDER + "/";
	}

	public static String getDatabasePath(String fileKey) {
		return getArchiveDir() + fileKey + "/" + fileKey + CONFIG.SQLITE_NAME;
	}
}
