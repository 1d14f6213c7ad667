/*
 * Closes the activity given to setActivity when the action_exit_app broadcast arrives; before
 * setActivity is called, or after it is given null, a broadcast does nothing.
 */
package com.dorvinor.newspaper.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvinor.newspaper.R;

/**
 * Finishes its activity when the app is left (action_exit_app).
 */
public class ExitReceiver extends BroadcastReceiver {
	private Activity mActivity = null;

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions reaching this receiver leave the activity open.
		if (mActivity != null && context.getString(R.string.action_exit_app).equals(intent.getAction())) {
			mActivity.finish();
		}
	}
}
