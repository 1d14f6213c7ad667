/*
 * Fetches an edition's cover on a background thread into a ".part" file beside its cache entry,
 * and moves it into the cache only if BitmapFactory can decode it. Back on the main thread, a
 * decoded bitmap is stored on the edition object, shown in the image view when one was given, and
 * reported through NewsFeedObj.updateStateOfObj; a null result changes nothing.
 */
package com.dorvinor.newspaper.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.network.SMHRestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the cover of an edition (params[0], its URL) into the image cache, then shows it in
 * the image view and keeps it in the edition object.
 */
public class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {
	private static final String TAG = "DownloadImageTask";

	private ImageView mImageView = null;
	private NewsFeedObj mNewsFeedObj = null;

	public DownloadImageTask(ImageView imageView, NewsFeedObj newsFeedObj) {
		mImageView = imageView;
		mNewsFeedObj = newsFeedObj;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			// The cache entry is named by the edition id, the same path FileManager.getImgCache
			// looks up.
			File cacheFile = new File(FileManager.getImgCacheDir() + mNewsFeedObj.getId());
			File tmpFile = new File(cacheFile.getPath() + ".part");
			cacheFile.getParentFile().mkdirs();
			conn = SMHRestClient.openConnection(params[0]);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmpFile);
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
			// Decoding the part file checks that the answer is a usable image; a truncated or
			// non-image download decodes to null, and its part file is deleted, so it never
			// reaches the cache.
			Bitmap bitmap = BitmapFactory.decodeFile(tmpFile.getPath());
			if(bitmap != null) {
				tmpFile.renameTo(cacheFile);
			} else {
				tmpFile.delete();
			}
			return bitmap;
		} catch (Exception e) {
			LOG.e(TAG, "Can not download the cover %s: %s", params[0], e);
			return null;
		} finally {
			if(conn != null) conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if(bitmap != null) {
			mNewsFeedObj.setThumbnail(bitmap);
			if(mImageView != null) {
				mImageView.setImageBitmap(bitmap);
			}
			NewsFeedObj.updateStateOfObj(mNewsFeedObj);
		}
	}
}
