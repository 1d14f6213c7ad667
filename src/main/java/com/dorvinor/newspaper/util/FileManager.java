package com.dorvinor.newspaper.util;

import android.os.Environment;

import com.dorvinor.newspaper.CONFIG;

import java.io.File;

/**
 * Where the app keeps its editions: each under getArchiveDir() + key + "/", its zip beside it as
 * key + ".zip" while it downloads, and the cover images under getImgCacheDir().
 */
public class FileManager {
	private static final String IMG_CACHE_FOLDER_NAME = "covers/";
	private static final String ZIP_NAME = ".zip";

	public static String getArchiveDir() {
		return Environment.getExternalStorageDirectory().getPath() + "/" + CONFIG.MAIN_FOLDER + "/";
	}

	public static String getDatabasePath(String fileKey) {
		return getArchiveDir() + fileKey + "/" + fileKey + CONFIG.SQLITE_NAME;
	}

	/**
	 * the zip an edition is downloaded to
	 */
	public static String getZipPath(String id) {
		return getArchiveDir() + id + ZIP_NAME;
	}

	public static String getImgCacheDir() {
		return getArchiveDir() + IMG_CACHE_FOLDER_NAME;
	}

	/**
	 * the cached cover of an edition, null when it is not cached
	 */
	public static File getImgCache(String id) {
		File file = new File(getImgCacheDir() + id);
		return file.isFile() ? file : null;
	}

	/**
	 * deletes the unzipped edition and its zip
	 */
	public static void deleteEdition(String fileKey) {
		if(fileKey != null) {
			deleteFile(new File(getArchiveDir() + fileKey));
			deleteFile(new File(getZipPath(fileKey)));
		}
	}

	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		if(children != null) {
			for(File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}
