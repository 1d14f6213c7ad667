/*
 * Runs the base application's start-up, then sets the user-agent string used by SMHRestClient.
 */
package com.dorvinor.newspaper.odt;

import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.network.SMHRestClient;

public class OdtApplication extends MainApplicatoin {	
	
	@Override
	public void onCreate() {
        super.onCreate();
        SMHRestClient.setUserAgent("Otago/1.2 CFNetwork/672.0.8 Darwin/14.0.0");
    }

}
