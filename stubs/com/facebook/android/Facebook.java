/*
 * Stand-in for the Facebook Android SDK's Facebook object (sign-in and sharing), which can't be
 * had here: it holds the application id that CONFIG.getFacebook gives it.
 */
package com.facebook.android;

public class Facebook {

	private final String mAppId;

	public Facebook(String appId) {
		mAppId = appId;
	}
}
