package com.dorvinor.newspaper.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.artifex.mupdfdemo.MuPDFCore;
import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.model.ArticleArticle;
import com.dorvinor.newspaper.model.SearchTask;
import com.dorvinor.newspaper.model.SearchTaskResult;
import com.dorvinor.newspaper.util.DatabaseHelper;

import java.util.List;

/**
 * One view of the reader: the page of its index drawn from the core, or in two-page display
 * (landscape) the first page alone and then two pages side by side. The pages are fitted into
 * the view, keeping their shape, and centred. The hits of the last search on this view are
 * marked.
 */
public class PageView extends View {
	private final MuPDFCore mCore;
	private final DatabaseHelper mDBHelper;
	private int mIndex = -1;
	private int[] mPages = new int[0];
	private Bitmap[] mBitmaps = new Bitmap[0];
	private final Paint mHighlightPaint = new Paint();

	public PageView(Context context, MuPDFCore core, DatabaseHelper dbHelper) {
		super(context);
		mCore = core;
		mDBHelper = dbHelper;
		int[] c = CONFIG.DEFAULT_HIGHLIGHT_HEADLINE_COLOR;
		mHighlightPaint.setColor(Color.argb(c[0], c[1], c[2], c[3]));
	}

	/** Shows the view of index (from 0). */
	public void setPage(int index) {
		if (index == mIndex)
			return;
		mIndex = index;
		mPages = SearchTask.getPagesOfView(mCore, index);
		mBitmaps = new Bitmap[mPages.length];
		invalidate();
	}

	public int getPage() {
		return mIndex;
	}

	/** the PDF pages (from 0) that this view shows */
	public int[] getPages() {
		return mPages;
	}

	/** Where page i of this view (0 or 1) is drawn, in view coordinates. */
	private RectF getPageRect(int i) {
		float slotWidth = getWidth() / (float) Math.max(1, mCore.getDisplayPages());
		PointF size = mCore.getPageSize(mPages[i]);
		float scale = Math.min(slotWidth / size.x, getHeight() / size.y);
		float w = size.x * scale;
		float h = size.y * scale;
		float top = (getHeight() - h) / 2;
		float left;
		if (mPages.length == 1) {
			left = (getWidth() - w) / 2;
		} else if (i == 0) {
			left = getWidth() / 2f - w;
		} else {
			left = getWidth() / 2f;
		}
		return new RectF(left, top, left + w, top + h);
	}

	/** view pixels per PDF point of page i of this view */
	private float getPageScale(int i) {
		return getPageRect(i).width() / mCore.getPageSize(mPages[i]).x;
	}

	/**
	 * Maps a headline box of the edition database (CONFIG.SIZE_RATIO_REAL_TO_DB PDF points per
	 * unit) to view coordinates: onto the second page of a spread when it is one of that page's
	 * boxes, else onto the first page. Null before layout.
	 */
	public RectF dbRectToView(Rect dbRect) {
		if (getWidth() == 0 || mPages.length == 0)
			return null;
		int i = 0;
		if (mPages.length == 2 && mDBHelper != null) {
			for (DatabaseHelper.PageArticle article : mDBHelper.getArticleDimensionsForPage(mPages[1])) {
				if (dbRect.equals(article.getRect()))
					i = 1;
			}
		}
		RectF page = getPageRect(i);
		float scale = getPageScale(i) * CONFIG.SIZE_RATIO_REAL_TO_DB;
		return new RectF(page.left + dbRect.left * scale, page.top + dbRect.top * scale,
				page.left + dbRect.right * scale, page.top + dbRect.bottom * scale);
	}

	/**
	 * The article whose headline box has the largest overlap with rect, a rectangle of the shown
	 * page container (as the reader's screenshot and its crop have it); null when no headline box
	 * lies under it.
	 */
	public ArticleArticle getArticleIdByRect(Rect rect) {
		if (rect == null || mDBHelper == null || getWidth() == 0)
			return null;
		// from the container through the zoom of the reader view into this view
		RectF crop = new RectF((rect.left - getTranslationX()) / getScaleX(),
				(rect.top - getTranslationY()) / getScaleY(), (rect.right - getTranslationX()) / getScaleX(),
				(rect.bottom - getTranslationY()) / getScaleY());
		String bestId = null;
		float bestArea = 0;
		for (int i = 0; i < mPages.length; i++) {
			RectF page = getPageRect(i);
			float scale = getPageScale(i) * CONFIG.SIZE_RATIO_REAL_TO_DB;
			List<DatabaseHelper.PageArticle> articles = mDBHelper.getArticleDimensionsForPage(mPages[i]);
			for (DatabaseHelper.PageArticle article : articles) {
				Rect box = article.getRect();
				RectF onView = new RectF(page.left + box.left * scale, page.top + box.top * scale,
						page.left + box.right * scale, page.top + box.bottom * scale);
				if (onView.intersect(crop)) {
					float area = onView.width() * onView.height();
					if (area > bestArea) {
						bestArea = area;
						bestId = article.getArticleId();
					}
				}
			}
		}
		return bestId == null ? null : mDBHelper.getArticleInfo(bestId);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mBitmaps = new Bitmap[mPages.length];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getWidth() == 0)
			return;
		SearchTaskResult result = SearchTaskResult.get();
		for (int i = 0; i < mPages.length; i++) {
			RectF page = getPageRect(i);
			if (mBitmaps[i] == null) {
				mBitmaps[i] = mCore.drawPage(mPages[i], Math.round(page.width()));
			}
			if (mBitmaps[i] != null) {
				canvas.drawBitmap(mBitmaps[i], null, page, null);
			}
			if (result != null && result.pageNumber == mIndex && i < result.searchBoxes.length) {
				float scale = getPageScale(i);
				for (RectF box : result.searchBoxes[i]) {
					canvas.drawRect(page.left + box.left * scale, page.top + box.top * scale,
							page.left + box.right * scale, page.top + box.bottom * scale, mHighlightPaint);
				}
			}
		}
	}
}
