package com.dorvinor.newspaper.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host set-up: Android accepts an action-only service intent from an app that targets an SDK
 * below 21, as the manifest does; Robolectric refuses it always. This applies the platform's rule.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ImplicitServiceContextShadow extends ShadowContextImpl {

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		int target = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
		if (service.getComponent() == null && service.getPackage() == null
				&& target >= Build.VERSION_CODES.LOLLIPOP) {
			throw new IllegalArgumentException("Service Intent must be explicit: " + service);
		}
	}
}
