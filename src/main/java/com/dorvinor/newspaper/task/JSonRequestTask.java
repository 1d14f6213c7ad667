package com.dorvinor.newspaper.task;

import android.content.Context;

/**
 * A server request whose payload is a JSONObject.
 */
public class JSonRequestTask extends BaseTask {

	public JSonRequestTask(Context context, int type) {
		super(context, type);
	}
}
