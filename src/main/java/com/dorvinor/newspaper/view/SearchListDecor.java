package com.dorvinor.newspaper.view;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;

/**
 * The floating window of search results over the reader (one at a time): the window view
 * (window_search_result) is added to the window manager with the result list and removed by its
 * close button or closeFloatView.
 */
public class SearchListDecor {
	private static SearchListDecor mInstance = null;

	private WindowManager mWindowManager = null;
	private View mView = null;
	private Application mApplication = null;
	private ListView mListView = null;
	private boolean mIsShowing = false;

	public static SearchListDecor getInstance() {
		if (mInstance == null) {
			mInstance = new SearchListDecor();
		}
		return mInstance;
	}

	/** Takes the window manager and the window view to show next; an open window is closed. */
	public void setListDecor(WindowManager windowManager, View view, Application application) {
		closeFloatView();
		mWindowManager = windowManager;
		mView = view;
		mApplication = application;
		mListView = (ListView) view.findViewById(R.id.list_search_lib);
		view.findViewById(R.id.img_close_search_list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeFloatView();
			}
		});
	}

	/**
	 * Shows the window with the results of text in adapter, or the no-result line when there
	 * are none. The size follows the orientation (CONFIG.LIST_SEARCH_RESULT_*_RATIO).
	 */
	public void addFuncForList(ListAdapter adapter, String text) {
		mListView.setAdapter(adapter);
		TextView noResult = (TextView) mView.findViewById(R.id.tv_no_result_found);
		if (adapter.getCount() == 0) {
			noResult.setText(mApplication.getString(R.string.text_no_result_found_for, text));
			noResult.setVisibility(View.VISIBLE);
		} else {
			noResult.setVisibility(View.GONE);
		}

		DisplayMetrics metrics = mApplication.getResources().getDisplayMetrics();
		boolean landscape = mApplication.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, 0, PixelFormat.TRANSLUCENT);
		params.width = (int) (metrics.widthPixels
				* (landscape ? CONFIG.LIST_SEARCH_RESULT_LAND_WIDTH_RATIO : CONFIG.LIST_SEARCH_RESULT_PORT_WIDTH_RATIO));
		params.height = (int) (metrics.heightPixels
				* (landscape ? CONFIG.LIST_SEARCH_RESULT_LAND_HEIGHT_RATIO : CONFIG.LIST_SEARCH_RESULT_PORT_HEIGHT_RATIO));
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		if (mIsShowing) {
			mWindowManager.updateViewLayout(mView, params);
		} else {
			mWindowManager.addView(mView, params);
			mIsShowing = true;
		}
	}

	public ListView getListView() {
		return mListView;
	}

	public boolean isIsShowing() {
		return mIsShowing;
	}

	public void closeFloatView() {
		if (mIsShowing) {
			mWindowManager.removeView(mView);
			mIsShowing = false;
		}
	}
}
