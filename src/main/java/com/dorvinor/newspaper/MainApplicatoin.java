package com.dorvinor.newspaper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Application base. It puts into CONFIG what the screens read at run time, keeps the click
 * animation that every button starts and follows the activity in front, over which the service
 * shows its dialogs.
 */
public class MainApplicatoin extends Application implements Application.ActivityLifecycleCallbacks {

	private Animation mNormalClickAnim = null;
	private Activity mFrontActivity = null;

	@Override
	public void onCreate() {
		super.onCreate();
		CONFIG.HOME_ACTION = getString(R.string.action_home_activity);
		mNormalClickAnim = AnimationUtils.loadAnimation(this, R.animator.normal_click_anim);
		registerActivityLifecycleCallbacks(this);
	}

	/** the resumed activity, or the last one that was, while it lives; null when none */
	public Activity getFrontActivity() {
		return mFrontActivity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		mFrontActivity = activity;
		CONFIG.setIsAppFore(true);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		CONFIG.setIsAppFore(false);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (mFrontActivity == activity) {
			mFrontActivity = null;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	public Animation getNormalClickAnim() {
		return mNormalClickAnim;
	}
}
