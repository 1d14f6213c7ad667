package com.dorvinor.newspaper.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.dorvinor.newspaper.CONFIG;

/**
 * Shows one view of its adapter at a time, filling itself. A fling moves to the next or the
 * previous view while the view is not zoomed; a pinch zooms, a drag moves the zoomed view.
 * zoomWithTitleRect zooms the shown page view to a headline box of the edition database.
 */
public class PDFReaderView extends ViewGroup {
	private static final float MAX_SCALE = 5.0f;

	private Adapter mAdapter = null;
	private View mChild = null;
	private int mCurrent = 0;
	private float mScale = 1.0f;
	private float mOffsetX = 0;
	private float mOffsetY = 0;
	private Rect mPendingZoom = null;

	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	public PDFReaderView(Context context) {
		super(context);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTapMainDocArea();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mScale > 1.0f) {
					moveTo(mOffsetX - distanceX, mOffsetY - distanceY);
					onDocMotion();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (mScale <= 1.0f && Math.abs(velocityX) > Math.abs(velocityY)) {
					setDisplayedViewIndex(velocityX < 0 ? mCurrent + 1 : mCurrent - 1);
					onDocMotion();
				}
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(1.0f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
				float factor = scale / mScale;
				mScale = scale;
				moveTo(detector.getFocusX() - (detector.getFocusX() - mOffsetX) * factor,
						detector.getFocusY() - (detector.getFocusY() - mOffsetY) * factor);
				return true;
			}
		});
	}

	/** A tap on the page. */
	protected void onTapMainDocArea() {
	}

	/** The page was dragged or flung. */
	protected void onDocMotion() {
	}

	/** The view of index i is now shown. */
	protected void onMoveToChild(int i) {
	}

	/** Shows the adapter's view of the current index; this is no move to a page (onMoveToChild). */
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		mChild = null;
		showView(mCurrent);
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public View getDisplayedView() {
		return mChild;
	}

	public int getDisplayedViewIndex() {
		return mCurrent;
	}

	/**
	 * Shows the view of index i, unzoomed. An index outside the adapter is ignored.
	 */
	public void setDisplayedViewIndex(int i) {
		if (showView(i))
			onMoveToChild(i);
	}

	private boolean showView(int i) {
		if (mAdapter == null || i < 0 || i >= mAdapter.getCount())
			return false;
		mCurrent = i;
		View old = mChild;
		mChild = mAdapter.getView(i, old, this);
		if (mChild != old) {
			if (old != null)
				removeViewInLayout(old);
			addViewInLayout(mChild, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		mScale = 1.0f;
		mPendingZoom = null;
		moveTo(0, 0);
		requestLayout();
		invalidate();
		return true;
	}

	/**
	 * Zooms the shown page view so that rect (a headline box of the edition database, in its
	 * coordinates) fills the width of this view, CONFIG.ZOOM_WITH_RECT_FACTOR times, and moves it
	 * to the top left. Before the first layout the zoom waits for it. A null rect is ignored.
	 */
	public void zoomWithTitleRect(Rect rect) {
		if (rect == null || !(mChild instanceof PageView))
			return;
		if (getWidth() == 0 || mChild.getWidth() == 0) {
			mPendingZoom = rect;
			return;
		}
		mPendingZoom = null;
		RectF box = ((PageView) mChild).dbRectToView(rect);
		if (box == null || box.width() <= 0)
			return;
		float scale = getWidth() / box.width() * CONFIG.ZOOM_WITH_RECT_FACTOR;
		mScale = Math.max(1.0f, Math.min(MAX_SCALE, scale));
		moveTo(-box.left * mScale, -box.top * mScale);
	}

	public float getScale() {
		return mScale;
	}

	/** Places the zoomed child with its top left at (x, y), kept within the view. */
	private void moveTo(float x, float y) {
		mOffsetX = Math.min(0, Math.max(getWidth() * (1 - mScale), x));
		mOffsetY = Math.min(0, Math.max(getHeight() * (1 - mScale), y));
		if (mChild != null) {
			mChild.setPivotX(0);
			mChild.setPivotY(0);
			mChild.setScaleX(mScale);
			mChild.setScaleY(mScale);
			mChild.setTranslationX(mOffsetX);
			mChild.setTranslationY(mOffsetY);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress())
			mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (mChild != null) {
			mChild.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mChild != null) {
			mChild.layout(0, 0, r - l, b - t);
			if (mPendingZoom != null) {
				zoomWithTitleRect(mPendingZoom);
			} else {
				moveTo(mOffsetX, mOffsetY);
			}
		}
	}
}
