package com.dorvinor.newspaper.model;

import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.artifex.mupdfdemo.MuPDFCore;

/**
 * Searches a text on the pages of one reader view, away from the main thread. It is executed
 * with the view index; a view holds one page, or in two-page display the first page alone and
 * then pairs. onPostExecute hands the result to onTextFound, or the index to onTextNotFound.
 */
public abstract class SearchTask extends AsyncTask<Integer, Void, SearchTaskResult> {
	private final MuPDFCore mCore;
	private final String mText;
	private int mIndex;

	public SearchTask(MuPDFCore core, Context context, String text) {
		mCore = core;
		mText = text;
	}

	protected abstract void onTextFound(SearchTaskResult result);

	protected abstract void onTextNotFound(int index);

	@Override
	protected SearchTaskResult doInBackground(Integer... params) {
		mIndex = params[0];
		if (mText == null || mText.trim().length() == 0)
			return null;

		int[] pages = getPagesOfView(mCore, mIndex);
		RectF[][] boxes = new RectF[pages.length][];
		boolean found = false;
		for (int i = 0; i < pages.length; i++) {
			boxes[i] = mCore.searchPage(pages[i], mText.trim());
			found |= boxes[i].length > 0;
		}
		return found ? new SearchTaskResult(mText.trim(), mIndex, pages, boxes) : null;
	}

	@Override
	protected void onPostExecute(SearchTaskResult result) {
		if (result != null) {
			onTextFound(result);
		} else {
			onTextNotFound(mIndex);
		}
	}

	/**
	 * The PDF pages (from 0) that the view of this index shows: index i in single-page display,
	 * in two-page display 0 for index 0, then 2i - 1 and 2i (the second only when it exists).
	 */
	public static int[] getPagesOfView(MuPDFCore core, int index) {
		int count = core.countPages();
		if (core.getDisplayPages() < 2) {
			return new int[] { index };
		}
		if (index == 0) {
			return new int[] { 0 };
		}
		if (index * 2 < count) {
			return new int[] { index * 2 - 1, index * 2 };
		}
		return new int[] { index * 2 - 1 };
	}
}
