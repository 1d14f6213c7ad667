package com.dorvinor.newspaper.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.service.DownloadService.RequestEvent;
import com.dorvinor.newspaper.util.DownloadImageTask;
import com.dorvinor.newspaper.view.BaseFeedView;

import java.util.List;

/**
 * Home screen: the service's feed as BaseFeedView rows (14 when signed in, 1 for the trial), a
 * way to sign in and to the settings. A tap on a row is a click request to the service, which
 * downloads, pauses, resumes or opens the edition.
 */
public class HomeActivity extends BaseActivity {

	private static HomeActivity mInstance = null;

	private DownloadService mService = null;
	private boolean mBound = false;
	private BaseFeedView[] mFeedViews = null;
	/** the feed object each row observes, by row */
	private NewsFeedObj[] mFeedObjs = null;
	private BroadcastReceiver mListener = null;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			updateNewsFeed();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
			mService = null;
		}
	};

	public static HomeActivity getInstance() {
		return mInstance;
	}

	/** orientation of the home screen, or of the device when there is none */
	public static int getOrientation() {
		Resources res = mInstance != null ? mInstance.getResources() : Resources.getSystem();
		return res.getConfiguration().orientation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "HomeActivity";
		mInstance = this;
		setContentView(R.layout.activity_home);

		int[] rowIds = {R.id.nfv_1, R.id.nfv_2, R.id.nfv_3, R.id.nfv_4, R.id.nfv_5, R.id.nfv_6, R.id.nfv_7,
				R.id.nfv_8, R.id.nfv_9, R.id.nfv_10, R.id.nfv_11, R.id.nfv_12, R.id.nfv_13, R.id.nfv_14};
		mFeedViews = new BaseFeedView[rowIds.length];
		mFeedObjs = new NewsFeedObj[rowIds.length];
		for (int idx = 0; idx < rowIds.length; idx++) {
			final int row = idx;
			mFeedViews[idx] = (BaseFeedView) findViewById(rowIds[idx]);
			mFeedViews[idx].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mFeedObjs[row] != null && mService != null) {
						v.startAnimation(((MainApplicatoin) getApplicationContext()).getNormalClickAnim());
						mService.requestChange(mFeedObjs[row], RequestEvent.click);
					}
				}
			});
		}

		findViewById(R.id.btn_signin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(((MainApplicatoin) getApplicationContext()).getNormalClickAnim());
				startActivity(new Intent(HomeActivity.this, LoginActivity.class));
			}
		});
		findViewById(R.id.radio_button_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(((MainApplicatoin) getApplicationContext()).getNormalClickAnim());
				startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
			}
		});

		mListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (getString(R.string.action_restart_home).equals(intent.getAction())) {
					// Home is singleTask: the screens above it (login, wait) close and it takes the
					// intent in onNewIntent.
					Intent home = new Intent(getString(R.string.action_home_activity));
					home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(home);
				} else {
					updateNewsFeed();
				}
			}
		};
		IntentFilter filter = new IntentFilter(getString(R.string.action_refresh_newsfeed));
		filter.addAction(getString(R.string.action_restart_home));
		registerReceiver(mListener, filter);

		Intent intent = new Intent(getString(R.string.action_download_service));
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/** brought back to the front (singleTask): the rows follow the feed, signed in or not */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		updateNewsFeed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		TextView tv_general_info = (TextView) findViewById(R.id.tv_general_info);
		tv_general_info.setTextSize(TypedValue.COMPLEX_UNIT_PX, getGeneralFontSize());
		if (isAuthenticated()) {
			tv_general_info.setText(getString(R.string.text_login_as) + " " + prefs.getString("displayname", ""));
			findViewById(R.id.btn_signin).setVisibility(View.GONE);
		} else {
			tv_general_info.setText(R.string.text_login_digital_edition_desc);
			findViewById(R.id.btn_signin).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving the app: the reader, if any is left, closes too.
		sendBroadcast(new Intent(getString(R.string.action_exit_app)));
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mListener);
		for (int idx = 0; idx < mFeedObjs.length; idx++) {
			if (mFeedObjs[idx] != null) {
				mFeedObjs[idx].deleteObserver(mFeedViews[idx]);
			}
		}
		unbindService(mConnection);
		mBound = false;
		if (mInstance == this) {
			mInstance = null;
		}
	}

	public DownloadService getService() {
		return mService;
	}

	/** text size in pixels for general texts: font_general_ratio of the screen's shorter side */
	public float getGeneralFontSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return Float.parseFloat(getString(R.string.font_general_ratio)) * Math.min(dm.widthPixels, dm.heightPixels);
	}

	private boolean isAuthenticated() {
		return getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean(CONFIG.PREF_FIELD_AUTHENTICATED, false);
	}

	/**
	 * Binds the rows to the service's feed: each shown row observes its object and gets its cover
	 * from memory, cache or a download; rows without an edition are hidden.
	 */
	public void updateNewsFeed() {
		List<NewsFeedObj> list = mService != null ? mService.getNewsFeedObjList() : null;
		int max = isAuthenticated() ? CONFIG.DEFAULT_HOME_NEWSFEED_NUM : CONFIG.DEFAULT_TRIAL_NEWSFEED_NUM;
		for (int idx = 0; idx < mFeedViews.length; idx++) {
			BaseFeedView view = mFeedViews[idx];
			NewsFeedObj obj = (list != null && idx < list.size() && idx < max) ? list.get(idx) : null;
			if (mFeedObjs[idx] != null && mFeedObjs[idx] != obj) {
				mFeedObjs[idx].deleteObserver(view);
			}
			mFeedObjs[idx] = obj;
			if (obj == null) {
				view.setVisibility(View.GONE);
				continue;
			}
			view.setVisibility(View.VISIBLE);
			view.setObjId(obj.getId());
			obj.addObserver(view);
			view.update(obj, null);
			NewsFeedObj.setOrDownloadBitmapForView(view.getThumbnailView(),
					new DownloadImageTask(view.getThumbnailView(), obj), obj);
		}
	}
}
