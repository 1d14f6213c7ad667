package com.dorvinor.newspaper.model;

import android.content.Context;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.activity.MainPDFActivity;
import com.dorvinor.newspaper.util.LocalPersistence;

import java.io.Serializable;

/**
 * Keeps the state of the edition open in the reader (its key, feed id and date) in the app's
 * file CONFIG.ARTICLE_INFO_FILE.
 */
public class EditionStateKeeper implements Serializable {
	private static final long serialVersionUID = 1L;
	private static EditionStateKeeper mInstance = null;

	private transient Context mContext;
	private String mFileKey = null;
	private String mNewsFeedId = null;
	private String mDateInfo = null;

	public static EditionStateKeeper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new EditionStateKeeper();
		}
		mInstance.mContext = context.getApplicationContext();
		return mInstance;
	}

	/** Writes the state of the open edition; without one nothing is written. */
	public void saveArticleToPersist() {
		MainPDFActivity reader = MainPDFActivity.getInstance();
		if (reader == null)
			return;
		mFileKey = reader.getFileKey();
		mNewsFeedId = reader.getNewsfeedId();
		mDateInfo = reader.getDateInfo();
		LocalPersistence.writeObjectToFile(mContext, this, CONFIG.ARTICLE_INFO_FILE);
	}
}
