package com.dorvinor.newspaper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dorvinor.newspaper.R;

/**
 * Busy screen while the app waits. It closes when the action_switch_from_wait broadcast comes, or
 * after the extra "time_to_last" (ms) when one is given; the extra "switch_to_home" (of the
 * broadcast, else of the launching intent) says whether home follows.
 */
public class WaitActivity extends BaseActivity {

	private BroadcastReceiver mListener = null;
	private Handler mHandler = new Handler();
	private boolean mIsClosing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "WaitActivity";
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.argb(0xC0, 0, 0, 0));
		root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);

		// Registered at once: the broadcast may follow the start closely.
		mListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				close(intent.getBooleanExtra("switch_to_home", false));
			}
		};
		registerReceiver(mListener, new IntentFilter(getString(R.string.action_switch_from_wait)));

		long timeToLast = getIntent().getLongExtra("time_to_last", 0);
		if (timeToLast > 0) {
			final boolean toHome = getIntent().getBooleanExtra("switch_to_home", false);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					close(toHome);
				}
			}, timeToLast);
		}
	}

	/** finishes once, first bringing home back to the front when asked */
	private void close(boolean toHome) {
		if (mIsClosing) {
			return;
		}
		mIsClosing = true;
		if (toHome) {
			Intent home = new Intent(getString(R.string.action_home_activity));
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(home);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(mListener);
	}
}
