/*
 * Splash screen that starts Crashlytics, binds DownloadService and sets mSwitchAction to the
 * refresh-newsfeed action. When the binding connects, it goes straight to home if the service
 * already holds a feed list whose first item has an id, then starts auto-download either way.
 * switchToHome opens HomeActivity only while mIsSwitching is false. onDestroy unbinds the
 * connection.
 */
package com.dorvinor.newspaper.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.crashlytics.android.Crashlytics;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.service.DownloadService;

public class SplashActivity extends BaseSplashActivity {

	ServiceConnection mConnection = null;
	DownloadService mService = null;
	boolean mBound = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Crashlytics is started before super.onCreate.
		Crashlytics.start(this);
		super.onCreate(savedInstanceState);
		this.TAG = "SplashActivity";
		this.mConnection = new ServiceConnection(){
			@Override
	        public void onServiceConnected(ComponentName className,
	                IBinder service) {
	            // cast the IBinder and get the DownloadService instance
	            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
	            mService = binder.getService();
	            mBound = true;
	            // Home is shown early only if the list is non-null, non-empty and its first item
	            // has a non-null id.
	            if(mService.getNewsFeedObjList() != null && mService.getNewsFeedObjList().size() > 0
	            		&& mService.getNewsFeedObjList().get(0).getId() != null) { 
	            	SplashActivity.this.switchToHome();
	            }
	            // Auto-download starts on every connection, whether or not home was opened.
	            if(mService != null) { 
					mService.startAutoDownload();
				}
	        }

	        @Override
	        public void onServiceDisconnected(ComponentName arg0) {
	            mBound = false;
	        }
	    };
	    
	    
		Intent intent = new Intent(this.getString(R.string.action_download_service));
		// Bound on the activity itself, and unbound in onDestroy.
		this.bindService(intent, this.mConnection, Context.BIND_AUTO_CREATE);
		
		this.mSwitchAction = this.getString(R.string.action_refresh_newsfeed);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    this.unbindService(mConnection);
	}

	@Override
	public void switchToHome(Intent intent) {
		// Skipped while mIsSwitching is set, so HomeActivity is not started by this call then.
		if(!this.mIsSwitching) {
			super.switchToHome(intent);
			Intent intentHome = new Intent(this.getString(R.string.action_home_activity));
			this.startActivity(intentHome);
		}
	}
}
