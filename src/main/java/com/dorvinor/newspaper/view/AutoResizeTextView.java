package com.dorvinor.newspaper.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text size shrinks so that its widest line fits a given width. The size set in
 * the layout is the largest it takes.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE = 8f;
	private float mMaxTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
		mMaxTextSize = getTextSize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
	}

	/** fits the text (each of its lines) to the width in pixels */
	public void adjustTextSize(float width) {
		fitToWidth(width);
	}

	/** fits the date text to the width in pixels */
	public void adjustDateSize(float width) {
		fitToWidth(width);
	}

	private void fitToWidth(float width) {
		float available = width - getPaddingLeft() - getPaddingRight();
		if (available <= 0) {
			return;
		}
		Paint paint = new Paint(getPaint());
		float size = mMaxTextSize;
		while (size > MIN_TEXT_SIZE && widestLine(paint, size) > available) {
			size -= 1f;
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	private float widestLine(Paint paint, float size) {
		paint.setTextSize(size);
		float widest = 0;
		for (String line : getText().toString().split("\n")) {
			widest = Math.max(widest, paint.measureText(line));
		}
		return widest;
	}
}
