package com.dorvinor.newspaper.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The login screen's sample edition: a feed row for the trial reader.
 */
public class TrialNewsFeedView extends BaseFeedView {

	public TrialNewsFeedView(Context context) {
		super(context);
	}

	public TrialNewsFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
