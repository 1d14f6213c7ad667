package com.dorvinor.newspaper.model;

import java.io.Serializable;

/**
 * One clipping of an edition: the cropped picture's path and the article under it. The reader
 * keeps the list of an edition's clippings in its .clipping_info file.
 */
public class ClippingItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mUriPath = null;
	private String mArticleID = null;
	private String mTitleString = null;
	private String mContentString = null;
	private int mPageNum = 0;

	public String getUriPath() {
		return mUriPath;
	}

	public void setUriPath(String uriPath) {
		mUriPath = uriPath;
	}

	public String getArticleID() {
		return mArticleID;
	}

	public void setArticleID(String articleID) {
		mArticleID = articleID;
	}

	public String getTitleString() {
		return mTitleString;
	}

	public void setTitleString(String titleString) {
		mTitleString = titleString;
	}

	public String getContentString() {
		return mContentString;
	}

	public void setContentString(String contentString) {
		mContentString = contentString;
	}

	/** the page as stored in the edition database, counted from 1 */
	public int getPageNum() {
		return mPageNum;
	}

	public void setPageNum(int pageNum) {
		mPageNum = pageNum;
	}
}
