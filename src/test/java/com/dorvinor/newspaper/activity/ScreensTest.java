/*
 * Drives the app's screens end to end under Robolectric. Each test starts an EditionServer and
 * points CONFIG.BASE_URL at it. A Host then starts SplashActivity and each activity the app
 * launches after it, running the main looper until a named condition holds. The helpers build on
 * one another: startApp waits for home's service and first cover, openLogin continues from home,
 * and submitForm and awaitDialog wait for the latest dialog. The tests tap views, then check
 * edition states, shared preferences, visibilities and texts. tearDown calls finishAll on the host
 * before stopping the server.
 */
package com.dorvinor.newspaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.host.Host;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.NewsFeedObj.NewsFeedState;
import com.dorvinor.newspaper.util.FileManager;
import com.dorvinor.newspaper.view.BaseFeedView;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.EditionServer;

/**
 * The screens' jobs from the launcher activity on, against the edition server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The login e-mail for the sign-in test, the value typed into the reminder form, and the
	 * address stored in preferences by the signed-in tests.
	 */
	private static final String SUBSCRIBER = "subscriber@newspaper.example";
	private EditionServer mServer;
	/**
	 * JUnit builds a new instance for each test, so each test gets a fresh Host.
	 */
	private final Host mHost = new Host();

	@Before
	public void setUp() throws Exception {
		// A new server is started for each test, so its URL is written into the static
		// CONFIG.BASE_URL before any screen starts.
		mServer = EditionServer.start(0);
		CONFIG.BASE_URL = mServer.getBaseUrl();
	}

	@After
	public void tearDown() {
		// Screens are finished first and the server is stopped only after them.
		mHost.finishAll();
		mServer.stop();
	}

	/**
	 * Opens the preferences file named after the package in private mode. The tests read and seed
	 * keys such as "authenticated", "email" and "displayname" through it.
	 */
	private static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Reads the edition at that index from the service home is bound to. Index 0 is the edition
	 * behind row nfv_1 in these tests.
	 */
	private static NewsFeedObj edition(HomeActivity home, int idx) {
		return home.getService().getNewsFeedObjList().get(idx);
	}

	/**
	 * The id must name a TextView or a subclass of it. A Button, such as btn_auto_delete_time,
	 * also works.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** the launcher activity, then home once its first row has its cover */
	private HomeActivity startApp() {
		SplashActivity splash = mHost.start(SplashActivity.class, null);
		HomeActivity home = (HomeActivity) mHost.startNext();
		// By the time home is in front, the splash must already be finishing.
		assertTrue(splash.isFinishing());
		// the service that the splash bound, with its timers, is home's
		mHost.idleUntil("home's service", () -> home.getService() != null);
		// Both screens must hold the very same service object, not two equal ones.
		assertSame(splash.mService, home.getService());
		// Waits until edition 0 reaches the available state.
		mHost.idleUntil("the cover", () -> edition(home, 0).getNewsFeedState() == NewsFeedState.available);
		return home;
	}

	private LoginActivity openLogin(HomeActivity home) {
		home.findViewById(R.id.btn_signin).performClick();
		// The cast throws ClassCastException if the sign-in tap opens any screen other than login.
		LoginActivity login = (LoginActivity) mHost.startNext();
		mHost.idleUntil("the service", () -> login.getService() != null);
		return login;
	}

	private AlertDialog awaitDialog() {
		// Returns as soon as any dialog has been shown, so a later call in the same test would
		// return the latest one at once.
		mHost.idleUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void splashReachesHomeWithTheFeedRows() {
		HomeActivity home = startApp();

		View row = home.findViewById(R.id.nfv_1);
		assertEquals(View.VISIBLE, row.getVisibility());
		// A trial user sees one row: the second row stays gone.
		assertEquals(View.GONE, home.findViewById(R.id.nfv_2).getVisibility());
		assertEquals("Wednesday, 16 December 2026", text(home, R.id.tv_newsfeed_date_info));
		assertEquals(home.getString(R.string.text_hint_download_newsfeed), text(home, R.id.tv_hint_download));
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_signin).getVisibility());
	}

	@Test
	public void rowTapDownloadsTheEditionAndTheRowFollows() {
		HomeActivity home = startApp();
		NewsFeedObj newest = edition(home, 0);

		home.findViewById(R.id.nfv_1).performClick();
		// The tap switches the state to authenticating at once, before the looper runs.
		assertEquals(NewsFeedState.authenticating, newest.getNewsFeedState());
		mHost.idleUntil("the download", () -> newest.getNewsFeedState() == NewsFeedState.goodToRead);

		// One more idle lets the row's update, posted after the state change, run before its mask
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, home.findViewById(R.id.img_newsfeed_mask).getVisibility());
		// The archive directory is joined with no separator, so the path relies on it ending in
		// one. For id 7 the expected file is <archive>7/7.pdf.
		assertTrue(new java.io.File(FileManager.getArchiveDir() + newest.getId() + "/" + newest.getId() + ".pdf").isFile());

		// a second tap checks the version and opens the edition in the reader
		home.findViewById(R.id.nfv_1).performClick();
		// The second tap sets the state to checking at once, before the reader opens.
		assertEquals(NewsFeedState.checking, newest.getNewsFeedState());
		Activity reader = mHost.startNext();
		mHost.idleUntil("the pages", () -> text(reader, R.id.tv_page_range).length() > 0);
		assertEquals("1 / 4", text(reader, R.id.tv_page_range));
	}

	@Test
	public void loginRefusedThenAcceptedRestartsHomeWithTheSubscribersEditions() {
		HomeActivity home = startApp();
		LoginActivity login = openLogin(home);
		((EditText) login.findViewById(R.id.et_emial)).setText(SUBSCRIBER);
		((EditText) login.findViewById(R.id.et_pwd)).setText("wrong");
		login.findViewById(R.id.btn_signin).performClick();
		// The wait screen must come up before any answer arrives.
		Activity wait = mHost.startNext(false);
		assertTrue(wait instanceof WaitActivity);
		AlertDialog refusal = awaitDialog();
		assertEquals("The e-mail address or the password is not correct.", shadowOf(refusal).getMessage());
		// After the refusal, the wait screen closes and login stays open. Nothing is stored as
		// authenticated.
		mHost.idleUntil("the wait screen to close", () -> wait.isFinishing());
		assertFalse(prefs().getBoolean("authenticated", false));
		assertFalse(login.isFinishing());

		((EditText) login.findViewById(R.id.et_pwd)).setText("odt2026");
		login.findViewById(R.id.btn_signin).performClick();
		Activity wait2 = mHost.startNext(false);
		// A successful login brings the existing home back to the front rather than creating a new
		// one.
		assertSame(home, mHost.startNext());
		assertTrue(wait2.isFinishing() && login.isFinishing());
		assertEquals("Sam Subscriber", prefs().getString("displayname", ""));
		// The subscriber's editions fill rows up to nfv_3, while nfv_4 stays gone, so three rows
		// are shown.
		mHost.idleUntil("the subscriber's editions", () -> home.findViewById(R.id.nfv_3).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, home.findViewById(R.id.btn_signin).getVisibility());
		assertTrue(text(home, R.id.tv_general_info).endsWith("Sam Subscriber"));
		assertEquals(View.GONE, home.findViewById(R.id.nfv_4).getVisibility());
	}

	@Test
	public void trialSampleOnTheLoginScreenDownloads() {
		HomeActivity home = startApp();
		LoginActivity login = openLogin(home);
		// The login screen shares home's service, so this is the same object the sample row
		// updates.
		NewsFeedObj sample = edition(home, 0);
		// the sample is there once the login screen's refresh has brought it, with its cover
		mHost.idleUntil("the sample's cover", () -> ((BaseFeedView) login.findViewById(R.id.img_sample_download))
				.getThumbnailView().getDrawable() != null);
		assertEquals(View.VISIBLE, login.findViewById(R.id.img_sample_download_hint).getVisibility());

		login.findViewById(R.id.img_sample_download).performClick();
		mHost.idleUntil("the sample", () -> sample.getNewsFeedState() == NewsFeedState.goodToRead);
		assertEquals(View.INVISIBLE, login.findViewById(R.id.img_sample_download_hint).getVisibility());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.tv_sample_download_hint).getVisibility());
	}

	/** submits the asset's form in the popup's web view with the given values, as a user does */
	private AlertDialog submitForm(String asset, Map<String, String> values) throws Exception {
		// This is the popup the preceding tap opened, with a WebView as its content.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		WebView wv = (WebView) popup.getContentView();
		assertEquals("file:///android_asset/" + asset, shadowOf(wv).getLastLoadedUrl());
		String html;
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The pattern needs the action attribute before method="get", exactly as written in the
		// asset.
		Matcher form = Pattern.compile("<form action=\"([^\"]+)\" method=\"get\"").matcher(html);
		assertTrue(form.find());
		StringBuilder url = new StringBuilder("file:///android_asset/" + form.group(1));
		// Each input must give its type before its name. Every name found needs an entry in
		// values, because URLEncoder.encode throws on null.
		Matcher field = Pattern.compile("<input type=\"\\w+\" name=\"(\\w+)\"").matcher(html);
		// The first field gets '?' and the rest get '&'. For the reminder form this gives
		// forget_pwd's action URL followed by ?email=subscriber%40newspaper.example.
		for (char sep = '?'; field.find(); sep = '&') {
			url.append(sep).append(field.group(1)).append('=').append(URLEncoder.encode(values.get(field.group(1)), "UTF-8"));
		}
		// Calls the client directly, as the WebView does on navigation. A result of true means the
		// app handled the URL itself.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url.toString()));
		AlertDialog dialog = awaitDialog();
		// Once the form is handled, the popup is closed before the dialog is checked.
		assertFalse(popup.isShowing());
		return dialog;
	}

	@Test
	public void passwordReminderThroughTheFileForm() throws Exception {
		LoginActivity login = openLogin(startApp());
		login.findViewById(R.id.tv_forget_pwd).performClick();

		AlertDialog dialog = submitForm("forget_pwd.html", Map.of("email", SUBSCRIBER));
		assertEquals("Password reminder", shadowOf(dialog).getTitle());
		assertEquals("A reminder has been sent to " + SUBSCRIBER + ".", shadowOf(dialog).getMessage());
	}

	@Test
	public void registrationThroughTheFileForm() throws Exception {
		LoginActivity login = openLogin(startApp());
		WebView subscribers = (WebView) login.findViewById(R.id.webView_subscribers);
		// Reaches the registration page the way a link followed in the subscribers' web view
		// would.
		shadowOf(subscribers).getWebViewClient().shouldOverrideUrlLoading(subscribers, "file:///android_asset/register.html");

		AlertDialog dialog = submitForm("register.html", Map.of("email", "new+reader@newspaper.example",
				"password", "pw", "subscriberno", "100002", "deliverystreet", "2 Harbour Street"));
		assertEquals("Registration complete", shadowOf(dialog).getTitle());
		assertEquals("You can now log in as new+reader@newspaper.example.", shadowOf(dialog).getMessage());
	}

	@Test
	public void settingsSwitchesAutoDeleteAndLogout() {
		// commit() writes synchronously, so the signed-in state is stored before the splash reads
		// it.
		prefs().edit().putBoolean("authenticated", true).putString("email", SUBSCRIBER)
				.putString("displayname", "Sam Subscriber").putString("subscriptionname", "Print + Digital").commit();
		HomeActivity home = startApp();
		home.findViewById(R.id.radio_button_1).performClick();
		SettingsActivity settings = (SettingsActivity) mHost.startNext();
		assertEquals("Sam Subscriber", text(settings, R.id.tv_settings_login_name));
		assertEquals("Print + Digital", text(settings, R.id.tv_settings_subscription_name));

		// auto download on: the service refreshes and downloads the newest edition
		settings.findViewById(R.id.swt_auto_download).performClick();
		assertTrue(prefs().getBoolean(CONFIG.ISAUTODOWNLOAD, false));
		mHost.idleUntil("the auto download", () -> edition(home, 0).getNewsFeedState() == NewsFeedState.goodToRead);
		settings.findViewById(R.id.swt_auto_download).performClick();
		assertFalse(prefs().getBoolean(CONFIG.ISAUTODOWNLOAD, true));
		settings.findViewById(R.id.swt_wifi_only).performClick();
		assertTrue(prefs().getBoolean(CONFIG.ISWIFIONLY, false));

		settings.findViewById(R.id.btn_auto_delete_time).performClick();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.listview_auto_delete);
		// Clicks the item at position 2, which is stored as type 2 and labelled "After 2 weeks".
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals(2, prefs().getInt(CONFIG.PREF_FIELD_AUTO_DELETE_TYPE, 0));
		assertEquals("After 2 weeks", text(settings, R.id.btn_auto_delete_time));

		settings.findViewById(R.id.btn_logout).performClick();
		assertFalse(prefs().getBoolean("authenticated", true));
		// Logout puts the trial address back in place of the subscriber's.
		assertEquals(CONFIG.TRAIL_EMAIL_ADDR, prefs().getString("email", ""));
		WaitActivity wait = (WaitActivity) mHost.startNext();
		assertTrue(settings.isFinishing());
		// Runs the main-looper tasks due within the next 2000 ms. After that, home must be in
		// front again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertSame(home, mHost.startNext());
		assertTrue(wait.isFinishing());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_signin).getVisibility());
		// Waits until the service's list holds a single edition.
		mHost.idleUntil("the trial feed", () -> home.getService().getNewsFeedObjList().size() == 1);
		assertEquals(View.GONE, home.findViewById(R.id.nfv_2).getVisibility());
	}

	/** the device's home key, then the app's icon on its launcher */
	private Activity relaunch() {
		Context app = RuntimeEnvironment.getApplication();
		// Sends the same intent a launcher icon sends; NEW_TASK is needed when starting from the
		// application context.
		app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// Returns whichever screen comes to the front. The test expects the existing home, not a
		// new one.
		return mHost.startNext();
	}

	@Test
	public void oneHomeAndOneReaderWhichTakesAnotherEdition() {
		// Signed in with only the e-mail stored, so both rows are offered.
		prefs().edit().putBoolean("authenticated", true).putString("email", SUBSCRIBER).commit();
		HomeActivity home = startApp();
		// Both covers must be in before both rows are tapped.
		mHost.idleUntil("the second cover", () -> edition(home, 1).getNewsFeedState() == NewsFeedState.available);
		home.findViewById(R.id.nfv_1).performClick();
		home.findViewById(R.id.nfv_2).performClick();
		mHost.idleUntil("the downloads", () -> edition(home, 0).getNewsFeedState() == NewsFeedState.goodToRead
				&& edition(home, 1).getNewsFeedState() == NewsFeedState.goodToRead);

		// the reader's Back brings back the one home; the edition reopens on its page
		home.findViewById(R.id.nfv_1).performClick();
		MainPDFActivity reader = (MainPDFActivity) mHost.startNext();
		// Swiping one page forward leaves the reader on page 2. The reopened reader must show "2 /
		// 4".
		MainPDFActivityTest.swipe(MainPDFActivityTest.docView(reader), true);
		reader.onBackPressed();
		assertSame(home, mHost.startNext());
		// Back from the reader destroys it, while home itself is reused.
		assertTrue(reader.isDestroyed());
		home.findViewById(R.id.nfv_1).performClick();
		reader = (MainPDFActivity) mHost.startNext();
		assertEquals("2 / 4", text(reader, R.id.tv_page_range));

		// home in front again with the reader behind it: another edition replaces the reader
		assertSame(home, relaunch());
		home.findViewById(R.id.nfv_2).performClick();
		// The old reader comes to the front first, and then a new reader replaces it.
		assertSame(reader, mHost.startNext());
		MainPDFActivity other = (MainPDFActivity) mHost.startNext();
		assertTrue(reader.isDestroyed());
		// The new reader must hold edition 1's file key.
		assertEquals(edition(home, 1).getFileKey(), other.getFileKey());

		// Back on home leaves the app, the reader behind it closing too
		assertSame(home, relaunch());
		home.onBackPressed();
		// top() returns null once no screen is left.
		mHost.idleUntil("no screen left", () -> mHost.top() == null);
		assertTrue(other.isDestroyed());
	}
}
