/*
 * Checks off the main thread whether the device has a connected network, and passes the Boolean
 * answer to onPostExecute.
 */
package com.dorvinor.newspaper.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

/**
 * Tells onPostExecute whether a network connection is up.
 */
public class NetworkCheckTask extends AsyncTask<Boolean, Integer, Boolean> {
	protected Context mContext = null;

	public NetworkCheckTask(Context context) {
		mContext = context;
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network, so null counts as
		// offline.
		return info != null && info.isConnected();
	}
}
