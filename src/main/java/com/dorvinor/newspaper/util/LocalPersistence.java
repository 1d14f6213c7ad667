package com.dorvinor.newspaper.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Keeps serializable objects in files: a name that is an absolute path is used as it stands,
 * another one is a file in the app's private files folder.
 */
public class LocalPersistence {
	private static final String TAG = "LocalPersistence";

	private static File getFile(Context context, String name) {
		File file = new File(name);
		if(!file.isAbsolute()) {
			file = new File(context.getFilesDir(), name);
		}
		return file;
	}

	public static void writeObjectToFile(Context context, Object object, String name) {
		ObjectOutputStream out = null;
		try {
			File file = getFile(context, name);
			file.getParentFile().mkdirs();
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(object);
		} catch (Exception e) {
			LOG.e(TAG, "Can not write %s: %s", name, e);
		} finally {
			try {
				if(out != null) out.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * the list kept in the file, null when there is none
	 */
	@SuppressWarnings("unchecked")
	public static List<Object> readListFromFile(Context context, String name) {
		Object retVal = null;
		ObjectInputStream in = null;
		try {
			File file = getFile(context, name);
			if(file.isFile()) {
				in = new ObjectInputStream(new FileInputStream(file));
				retVal = in.readObject();
			}
		} catch (Exception e) {
			LOG.e(TAG, "Can not read %s: %s", name, e);
		} finally {
			try {
				if(in != null) in.close();
			} catch (Exception e) {}
		}
		return (retVal instanceof List) ? (List<Object>) retVal : null;
	}
}
