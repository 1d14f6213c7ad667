package com.dorvinor.newspaper.model;

/**
 * One row of an edition's ARTICLE_ARTICLE table, as the search and the article lookup of
 * DatabaseHelper fill it. mNewsFeedObj is the edition a search across all editions found it in.
 */
public class ArticleArticle {
	private String mArticleId = null;
	private String mHeadline1 = null;
	private String mHeadline2 = null;
	private String mByline = null;
	private String mContent = null;
	private int mPage_No = 0;
	private String mContinuationId = null;
	private NewsFeedObj mNewsFeedObj = null;

	public String getArticleId() {
		return mArticleId;
	}

	public void setArticleId(String articleId) {
		mArticleId = articleId;
	}

	public String getHeadline1() {
		return mHeadline1;
	}

	public void setHeadline1(String headline1) {
		mHeadline1 = headline1;
	}

	public String getHeadline2() {
		return mHeadline2;
	}

	public void setHeadline2(String headline2) {
		mHeadline2 = headline2;
	}

	public String getByline() {
		return mByline;
	}

	public void setByline(String byline) {
		mByline = byline;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	/**
	 * The page as stored in the edition database, counted from 1.
	 */
	public int getPage_No() {
		return mPage_No;
	}

	public void setPage_No(int pageNo) {
		mPage_No = pageNo;
	}

	public String getContinuationId() {
		return mContinuationId;
	}

	public void setContinuationId(String continuationId) {
		mContinuationId = continuationId;
	}

	public NewsFeedObj getNewsFeedOjb() {
		return mNewsFeedObj;
	}

	public void setNewsFeedOjb(NewsFeedObj newsFeedObj) {
		mNewsFeedObj = newsFeedObj;
	}
}
