package com.dorvinor.newspaper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.dorvinor.newspaper.R;

/**
 * Launch screen base. It shows the splash layout and leaves for home once, either when a subclass
 * calls switchToHome or when the broadcast named by mSwitchAction (set by the subclass in onCreate)
 * arrives.
 */
public class BaseSplashActivity extends BaseActivity {

	/** broadcast action on which the splash moves on; null waits for switchToHome only */
	protected String mSwitchAction = null;
	/** set by the first switch, so the splash moves on once */
	protected boolean mIsSwitching = false;
	private BroadcastReceiver mSwitchListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "BaseSplashActivity";
		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here, after the subclass has named the action in onCreate, and kept until
		// onDestroy so a feed that arrives while the splash is hidden still moves it on.
		if (mSwitchListener == null && mSwitchAction != null) {
			mSwitchListener = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					switchToHome(intent);
				}
			};
			registerReceiver(mSwitchListener, new IntentFilter(mSwitchAction));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSwitchListener != null) {
			unregisterReceiver(mSwitchListener);
			mSwitchListener = null;
		}
	}

	public void switchToHome() {
		switchToHome(null);
	}

	/**
	 * Marks the switch and closes the splash; subclasses start home after calling it.
	 * @param intent the broadcast that caused the switch, or null
	 */
	public void switchToHome(Intent intent) {
		mIsSwitching = true;
		finish();
	}
}
