package com.dorvinor.newspaper.model;

import android.graphics.RectF;

/**
 * The hits of a text search on one view of the reader: the text, the view index and the hit
 * boxes in page coordinates (PDF points, origin top left). The last result is kept statically so
 * the page view of that index can mark the hits.
 */
public class SearchTaskResult {
	private static SearchTaskResult mSingleton = null;

	public final String txt;
	public final int pageNumber;
	public final int[] pages;
	public final RectF[][] searchBoxes;

	/**
	 * @param pages the PDF pages (from 0) of the view
	 * @param searchBoxes the hits of each of those pages
	 */
	public SearchTaskResult(String txt, int pageNumber, int[] pages, RectF[][] searchBoxes) {
		this.txt = txt;
		this.pageNumber = pageNumber;
		this.pages = pages;
		this.searchBoxes = searchBoxes;
	}

	public static SearchTaskResult get() {
		return mSingleton;
	}

	public static void set(SearchTaskResult result) {
		mSingleton = result;
	}
}
