package com.dorvinor.newspaper.host;

import android.app.Activity;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.activity.HomeActivity;
import com.dorvinor.newspaper.activity.SplashActivity;
import com.dorvinor.newspaper.model.NewsFeedObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.EditionServer;

/**
 * The app's start in its host (README): the edition server stand-in, then the launcher activity,
 * each next screen as the app starts it, until home shows the editions. Prints each screen and
 * saves it as target/screens/NN-Name.png. Run: mvn -q test -Dtest=AppStart
 * -Dsurefire.failIfNoSpecifiedTests=false (not part of the normal test run); -Dtaps=btn_signin or
 * -Dtaps=radio_button_1 (settings) goes on to the screen that view opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w768dp-h1024dp-port-mdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		EditionServer server = EditionServer.start(0);
		CONFIG.BASE_URL = server.getBaseUrl();
		CONFIG.APISHORTURL = server.getShortUrlApi();
		System.out.println("edition server at " + CONFIG.BASE_URL);
		Host host = new Host();
		try {
			show(host.start(SplashActivity.class, null), 1);
			Activity home = host.startNext();
			host.idleUntil("the covers", () -> {
				for (NewsFeedObj obj : ((HomeActivity) home).getService().getNewsFeedObjList()) {
					if (obj.getNewsFeedState() == NewsFeedObj.NewsFeedState.notAvailable) {
						return false;
					}
				}
				return true;
			});
			show(home, 2);
			// -Dtaps=id,id...: taps those views in turn, as a user would, showing each next screen
			int n = 3;
			for (String name : System.getProperty("taps", "").split(",")) {
				if (!name.isEmpty()) {
					Activity top = host.top();
					top.findViewById(top.getResources().getIdentifier(name, "id", top.getPackageName())).performClick();
					Activity next = host.startNext();
					long settle = System.currentTimeMillis() + 1500;
					host.idleUntil("the screen", () -> System.currentTimeMillis() > settle);
					show(next, n++);
				}
			}
		} finally {
			host.finishAll();
			server.stop();
		}
	}

	private static void show(Activity activity, int n) throws Exception {
		System.out.print(Host.describe(activity));
		System.out.println("  -> " + Host.savePng(activity, String.format("%02d-", n) + activity.getClass().getSimpleName()));
	}
}
