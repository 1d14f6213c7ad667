/*
 * Robolectric tests of the static helpers of CONFIG: the share text, the publish URL and the short
 * URL, the device id, the latest issue id, the cached object from getFacebook, and the home
 * action. The static fields of CONFIG outlive a single test. So deviceId is cleared after each
 * test, and APISHORTURL is put back in a finally block.
 */
package com.dorvinor.newspaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.EditionServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void forgetDeviceId() {
		// getDeviceId keeps the id it finds, so an id left set here would decide the result of the
		// next test.
		CONFIG.deviceId = null;
	}

	@Test
	public void shareTextHasDateHeadlineContentAndCopyright() {
		String text = CONFIG.getShareText(mContext, R.string.text_share_clipping_head, "16 Dec 2026",
				"Harbour bridge reopens", "Traffic flows again.");
		assertEquals(String.format(mContext.getString(R.string.text_share_clipping_head), "16 Dec 2026")
				+ "\n\nHarbour bridge reopens\nTraffic flows again.\n\n"
				+ mContext.getString(R.string.text_copyright), text);
	}

	@Test
	public void publishUrlEncodesIssuePageAndArticle() {
		// "ODT/2026/12/16", "3" and "A1" in Base64, '=' written as '.'
		assertEquals(CONFIG.WEBARTICLEURL + "href=T0RULzIwMjYvMTIvMTY.&pageno=Mw..&entity=QTE.&view=ZW50aXR5",
				CONFIG.generatePublishUrl("ODT_2026_12_16", "3", "A1"));
		assertEquals(CONFIG.INVALID_ARTICLE_ID, CONFIG.generatePublishUrl("ODT_2026_12_16", null, "A1"));
	}

	@Test
	public void deviceIdComesFromTelephonyThenSerialAndIsKept() {
		// While the telephony id is present it wins. Once read it is kept, even after the
		// telephony id becomes null. Only clearing deviceId lets the serial number come through.
		shadowOf(mContext.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		assertEquals("356938035643809", CONFIG.getDeviceId(mContext));
		shadowOf(mContext.getSystemService(TelephonyManager.class)).setDeviceId(null);
		assertEquals("356938035643809", CONFIG.getDeviceId(mContext));

		// With the kept id cleared and no telephony id, the serial number is the fallback.
		CONFIG.deviceId = null;
		assertEquals(Build.SERIAL, CONFIG.getDeviceId(mContext));
	}

	@Test
	public void latestIdIsTodaysIssue() {
		// The expected id is the fixed prefix followed by today's date, year then month then day,
		// joined by underscores.
		assertEquals("SMH_1_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()), CONFIG.getLatestID());
	}

	@Test
	public void tinyUrlLeadsBackToTheLongUrl() throws Exception {
		String longUrl = CONFIG.generatePublishUrl("ODT_2026_12_16", "3", "A1");
		String api = CONFIG.APISHORTURL;
		// Port 0 lets the server take any free port. The short-URL endpoint is then pointed at it,
		// and put back afterwards.
		EditionServer server = EditionServer.start(0);
		try {
			CONFIG.APISHORTURL = server.getShortUrlApi();
			String shortUrl = CONFIG.getTinyUrl(longUrl);
			assertNotNull(shortUrl);
			assertNotEquals(longUrl, shortUrl);
			HttpURLConnection connection = (HttpURLConnection) new URL(shortUrl).openConnection();
			// Redirects are not followed, so the 301 status and its Location header can be read
			// directly.
			connection.setInstanceFollowRedirects(false);
			assertEquals(301, connection.getResponseCode());
			assertEquals(longUrl, connection.getHeaderField("Location"));
		} finally {
			CONFIG.APISHORTURL = api;
			server.stop();
		}
	}

	@Test
	public void facebookObjectIsMadeOnce() {
		// Two calls returning the same object show that getFacebook builds it once and keeps it.
		assertSame(CONFIG.getFacebook(mContext), CONFIG.getFacebook(mContext));
	}

	@Test
	public void applicationSetsTheHomeAction() {
		assertEquals(mContext.getString(R.string.action_home_activity), CONFIG.HOME_ACTION);
		// The application instance is checked as MainApplicatoin, the class expected to set
		// HOME_ACTION from the string resource.
		assertTrue(mContext instanceof MainApplicatoin);
	}
}
