package com.dorvinor.newspaper.task;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.network.SMHRestClient;
import com.dorvinor.newspaper.util.LOG;

import org.json.JSONObject;

/**
 * A request to the edition server: posts its payload (params[0], a JSONObject or its string) in
 * the form field CONFIG.REQUEST_FORM_NAME to CONFIG.BASE_URL + CONFIG.URL_MAP[type] and hands the
 * answer to onPostExecute, null when the server can't be reached or answers no JSON.
 */
public abstract class BaseTask extends AsyncTask<Object, Integer, JSONObject> {
	private static final String TAG = "BaseTask";

	protected Context mContext = null;
	protected int mType = 0;

	public BaseTask(Context context, int type) {
		mContext = context;
		mType = type;
	}

	@Override
	protected JSONObject doInBackground(Object... params) {
		String url = CONFIG.BASE_URL + CONFIG.URL_MAP[mType];
		try {
			String answer = SMHRestClient.post(url, CONFIG.REQUEST_FORM_NAME, String.valueOf(params[0]));
			return new JSONObject(answer);
		} catch (Exception e) {
			LOG.e(TAG, "Request to %s failed: %s", url, e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject json) {
	}
}
