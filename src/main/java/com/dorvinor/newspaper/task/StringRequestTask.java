package com.dorvinor.newspaper.task;

import android.content.Context;

/**
 * A server request whose payload is the string of a JSON object.
 */
public class StringRequestTask extends BaseTask {

	public StringRequestTask(Context context, int type) {
		super(context, type);
	}
}
