package com.dorvinor.newspaper.activity;

import android.app.Activity;

/**
 * Base of the app's screens. Each screen sets TAG to its own name for logging.
 */
public class BaseActivity extends Activity {

	protected String TAG = "BaseActivity";
}
