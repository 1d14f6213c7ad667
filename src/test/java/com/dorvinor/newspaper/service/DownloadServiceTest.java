/*
 * Integration tests of DownloadService, bound by an action-only intent against a local
 * EditionServer, covering one-at-a-time downloads, pause and resume, MD5 and server errors, login
 * and logout, auto download on Wi-Fi and auto delete. Each test starts a fresh server, points
 * CONFIG.BASE_URL at it and stores sign-in and settings keys in the preferences before binding.
 * Background work is stepped with drainTasks and runOneTask where intermediate states matter, and
 * waited for with waitFor otherwise. Dialogs appear on a bare Activity and are read back through
 * ShadowAlertDialog.
 */
package com.dorvinor.newspaper.service;

import static com.dorvinor.newspaper.service.ServiceTestSupport.bind;
import static com.dorvinor.newspaper.service.ServiceTestSupport.drainTasks;
import static com.dorvinor.newspaper.service.ServiceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.activity.MainPDFActivity;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.NewsFeedObj.NewsFeedState;
import com.dorvinor.newspaper.service.DownloadService.RequestEvent;
import com.dorvinor.newspaper.util.FileManager;
import com.dorvinor.newspaper.util.LocalPersistence;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.EditionServer;

/**
 * The download service as the screens bind it (action-only intent), against the edition server
 * stand-in; the activity in front carries its dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	/**
	 * The subscriber feed holds these three editions, which is why the waits expect a list of size
	 * 3; the trial feed holds only NEWEST.
	 */
	private static final String NEWEST = "ODT_2026_12_16";
	private static final String MIDDLE = "ODT_2026_12_15";
	private static final String OLDEST = "ODT_2026_12_14";
	/**
	 * This is the account the server accepts with the password used in the login test. Its
	 * editions are unlocked except where a test says otherwise.
	 */
	private static final String SUBSCRIBER = "subscriber@newspaper.example";

	private EditionServer mServer;
	private Activity mActivity;
	private DownloadService mService;
	/**
	 * This is a one-element array so that bind can hand back the connection it made, which the
	 * restart step later needs for unbindService.
	 */
	private final ServiceConnection[] mConnection = new ServiceConnection[1];

	@Before
	public void setUp() throws IOException {
		// Port 0 asks for any free port. The server's actual address is read back and put into
		// CONFIG.BASE_URL before any service is bound, so every request the service makes reaches
		// this server.
		mServer = EditionServer.start(0);
		CONFIG.BASE_URL = mServer.getBaseUrl();
		// This bare activity only binds the service and carries its dialogs; no app screen is
		// involved.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * This is the preferences file named after the package. The tests write sign-in and settings
	 * keys here and read back what login stores.
	 */
	private SharedPreferences prefs() {
		return mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);
	}

	/** signed in as the subscriber, the service bound and its feed refreshed */
	private void startAsSubscriber() {
		// commit rather than apply, so the sign-in is on disk before the service is bound and
		// reads it.
		prefs().edit().putBoolean("authenticated", true).putString("email", SUBSCRIBER).commit();
		mService = bind(mActivity, mConnection);
		mService.startRefresh();
		// The refresh finishes on other threads, so this waits until all three editions are in the
		// service's list.
		waitFor("the feed", () -> mService.getNewsFeedObjList().size() == 3);
	}

	/** the edition once its row shows the cover, which tells the service with a notify */
	private NewsFeedObj shown(String id) {
		// getObj returns the very object held in the service's list, so tests can watch its state
		// change as the service works.
		NewsFeedObj obj = NewsFeedObj.getObj(mService.getNewsFeedObjList(), id);
		mService.requestChange(obj, RequestEvent.notify);
		return obj;
	}

	private static void waitState(NewsFeedObj obj, NewsFeedState state) {
		// The condition is polled through waitFor, which idles the main looper between checks so
		// posted results get delivered.
		waitFor(obj.getId() + " " + state, () -> obj.getNewsFeedState() == state);
	}

	private static void runOneTask() {
		// Runs exactly one queued main-looper message, so AsyncTask results can be handed over one
		// at a time and states checked in between.
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	private static String dialogTitle() {
		// Before any dialog has been shown, this returns null; waitDialog's equals is then false
		// and it simply keeps waiting.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	private void waitDialog(int titleId) {
		String title = mActivity.getString(titleId);
		// The title is looked up once from resources and then compared on every poll.
		waitFor("dialog " + title, () -> title.equals(dialogTitle()));
	}

	private int broadcasts(int actionId) {
		int count = 0;
		// The shadow records every broadcast sent so far, so this count only grows. Tests compare
		// it against a count taken earlier or an exact total.
		for(Intent intent : shadowOf(mActivity.getApplication()).getBroadcastIntents()) {
			count += mActivity.getString(actionId).equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	private static boolean editionInPlace(String key) {
		// An edition counts as unzipped in place only when its folder holds all three files: the
		// key's PDF, the key's SQLite database and photos.sqlite.
		String dir = FileManager.getArchiveDir() + key + "/";
		return new File(dir + key + ".pdf").isFile() && new File(dir + key + ".sqlite").isFile()
				&& new File(dir + "photos.sqlite").isFile();
	}

	@Test
	public void downloadsOneAtATimeUnzipsAndKeepsStatesOverARestart() {
		startAsSubscriber();
		NewsFeedObj newest = shown(NEWEST);
		NewsFeedObj middle = shown(MIDDLE);
		assertEquals(NewsFeedState.available, newest.getNewsFeedState());
		// The second click comes while the first is still waiting on the network. The click itself
		// moves the edition to authenticating at once, before any background work runs.
		mService.requestChange(newest, RequestEvent.click);
		mService.requestChange(middle, RequestEvent.click);
		assertEquals(NewsFeedState.authenticating, middle.getNewsFeedState());
		// the network checks answer, then both zip addresses: the second edition waits
		drainTasks();
		// Results are handed over one message at a time instead of with idle(), so the states can
		// be checked before the downloads go on and finish.
		runOneTask();
		runOneTask();
		drainTasks();
		runOneTask();
		runOneTask();
		assertEquals(NewsFeedState.downloading, newest.getNewsFeedState());
		assertEquals(NewsFeedState.queuedDownload, middle.getNewsFeedState());

		// This waits for both the download and the unzip. The middle edition only starts once the
		// newest is done.
		waitState(newest, NewsFeedState.goodToRead);
		waitState(middle, NewsFeedState.goodToRead);
		// After the download, the file key equals the edition's id, which names the archive
		// folder.
		assertEquals(NEWEST, newest.getFileKey());
		assertTrue(editionInPlace(NEWEST));
		assertTrue(editionInPlace(MIDDLE));
		// The zip is deleted once its contents are unzipped.
		assertFalse(new File(FileManager.getZipPath(NEWEST)).exists());

		// a restart reads the states back from download_info.ser
		mActivity.unbindService(mConnection[0]);
		// Idling lets the unbind take effect and the service be destroyed, so the next bind
		// creates a new instance, as assertNotSame checks.
		shadowOf(Looper.getMainLooper()).idle();
		// No connection is kept, since this binding is never unbound.
		DownloadService restarted = bind(mActivity, null);
		assertNotSame(mService, restarted);
		NewsFeedObj restored = NewsFeedObj.getObj(restarted.getNewsFeedObjList(), NEWEST);
		assertEquals(NewsFeedState.goodToRead, restored.getNewsFeedState());

		// the same version opens the reader at the saved page
		restored.setCurrentPageNum(3);
		// The click names the edition by id; the service looks it up in its own restored list.
		restarted.requestChange(NEWEST, RequestEvent.click);
		waitState(restored, NewsFeedState.goodToRead);
		// The shadow only records the start intent; the reader activity is not actually created
		// here.
		Intent reader = shadowOf(mActivity.getApplication()).getNextStartedActivity();
		assertEquals(MainPDFActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(NEWEST, reader.getStringExtra(MainPDFActivity.FILE_KEY));
		assertEquals(NEWEST, reader.getStringExtra(MainPDFActivity.NEWSFEED_ID));
		assertEquals(3, reader.getIntExtra(MainPDFActivity.PAGENUM, 0));

		// a new version on the server deletes the edition
		NewsFeedObj older = NewsFeedObj.getObj(restarted.getNewsFeedObjList(), MIDDLE);
		// A version of 0 makes the local copy differ from the server's, so the click deletes the
		// folder instead of opening the reader.
		older.setVersion(0);
		restarted.requestChange(older, RequestEvent.click);
		waitState(older, NewsFeedState.available);
		waitDialog(R.string.title_version_updated);
		assertFalse(new File(FileManager.getArchiveDir() + MIDDLE).exists());
	}

	@Test
	public void pausesResumesAndRefusesABadZipOrADownServer() {
		startAsSubscriber();
		NewsFeedObj newest = shown(NEWEST);
		mService.requestChange(newest, RequestEvent.click);
		// There is only one edition in play, so each drain-and-run pair hands back a single
		// result: first the network check, then the zip address.
		drainTasks();
		runOneTask();
		drainTasks();
		runOneTask();
		assertEquals(NewsFeedState.downloading, newest.getNewsFeedState());
		// A click on an edition that is downloading pauses it at once.
		mService.requestChange(newest, RequestEvent.click);
		assertEquals(NewsFeedState.pauseDownload, newest.getNewsFeedState());
		// Running the looper shows that nothing resumes the paused download on its own.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NewsFeedState.pauseDownload, newest.getNewsFeedState());
		mService.requestChange(newest, RequestEvent.click);
		waitState(newest, NewsFeedState.goodToRead);
		assertTrue(editionInPlace(NEWEST));

		NewsFeedObj middle = shown(MIDDLE);
		// Once the download ends, the zip cannot match this value, so the MD5 dialog appears, the
		// state falls back to available and nothing is unzipped.
		middle.setMd5Value("0123456789abcdef0123456789abcdef");
		mService.requestChange(middle, RequestEvent.click);
		waitDialog(R.string.title_md5_error);
		assertEquals(NewsFeedState.available, middle.getNewsFeedState());
		assertFalse(editionInPlace(MIDDLE));

		// With the server gone, the next click's request fails and leads to the server-down
		// dialog.
		mServer.stop();
		mService.requestChange(middle, RequestEvent.click);
		waitDialog(R.string.title_server_down);
		waitState(middle, NewsFeedState.available);
	}

	@Test
	public void lockedEditionAndServerErrorShowTheirDialogs() {
		// an edition kept from before that the server no longer has
		NewsFeedObj gone = new NewsFeedObj();
		gone.setId("ODT_2026_11_30");
		gone.setDate("2026-11-30");
		gone.setLocked(false);
		gone.newsFeedState = NewsFeedState.available;
		List<NewsFeedObj> stored = new ArrayList<NewsFeedObj>();
		stored.add(gone);
		// The list is stored before binding, so the service starts out holding this edition
		// without any refresh.
		LocalPersistence.writeObjectToFile(mActivity, stored, CONFIG.DOWNLOAD_INFO_FILE);
		// signed in with an address the server doesn't know
		prefs().edit().putBoolean("authenticated", true).putString("email", "former@newspaper.example").commit();
		mService = bind(mActivity, mConnection);

		// The click by id goes to the server without a refresh. The dialog then shows the server's
		// own title and message for an edition it does not have.
		mService.requestChange("ODT_2026_11_30", RequestEvent.click);
		waitFor("the server's message", () -> "Edition not found".equals(dialogTitle()));
		assertEquals("There is no edition ODT_2026_11_30 on the server.",
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The failed request leaves the edition's state where it was.
		assertEquals(NewsFeedState.available, NewsFeedObj.getObj(mService.getNewsFeedObjList(), "ODT_2026_11_30").getNewsFeedState());

		mService.startRefresh();
		waitFor("the feed", () -> mService.getNewsFeedObjList().size() == 3);
		NewsFeedObj newest = shown(NEWEST);
		// After the refresh, the newest edition is locked for this account, so clicking it shows
		// the access dialog and starts nothing.
		assertTrue(newest.isLocked());
		mService.requestChange(newest, RequestEvent.click);
		waitDialog(R.string.title_access_not_allowed);
		assertEquals(NewsFeedState.available, newest.getNewsFeedState());
	}

	@Test
	public void loginStoresThePreferencesAndRefreshes() {
		// No sign-in is stored here, so auto download fetches the trial feed: one unlocked
		// edition, announced by exactly one refresh broadcast.
		mService = bind(mActivity, mConnection);
		mService.startAutoDownload();
		waitFor("the trial feed", () -> mService.getNewsFeedObjList().size() == 1);
		assertEquals(NEWEST, mService.getNewsFeedObjList().get(0).getId());
		assertFalse(mService.getNewsFeedObjList().get(0).isLocked());
		assertEquals(1, broadcasts(R.string.action_refresh_newsfeed));

		// After a wrong password, the server's refusal text appears and the sign-in flag stays
		// false.
		mService.requestLogin(SUBSCRIBER, "wrong", "device", mActivity);
		waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "The e-mail address or the password is not correct.".equals(
						String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertFalse(prefs().getBoolean("authenticated", false));

		mService.requestLogin(SUBSCRIBER, "odt2026", "device", mActivity);
		waitFor("the subscriber feed", () -> mService.getNewsFeedObjList().size() == 3);
		assertTrue(prefs().getBoolean("authenticated", false));
		assertEquals(SUBSCRIBER, prefs().getString("email", null));
		assertEquals("Sam Subscriber", prefs().getString("displayname", null));
		assertEquals("Print + Digital", prefs().getString("subscriptionname", null));
		// The password is used for the request but is never saved to the preferences.
		assertFalse(prefs().contains("password"));
		// A successful login sends exactly one restart-home broadcast.
		assertEquals(1, broadcasts(R.string.action_restart_home));

		// the settings' logout while an edition asks for its zip: back to the trial feed, no download
		NewsFeedObj middle = shown(MIDDLE);
		mService.requestChange(middle, RequestEvent.click);
		// The trial address is stored before logout(), so the refresh that follows asks for the
		// trial feed.
		prefs().edit().putBoolean("authenticated", false).putString("email", CONFIG.TRAIL_EMAIL_ADDR).commit();
		mService.logout();
		mService.cancelAllDownloading();
		// cancelAllDownloading puts the pending edition back to available right away, on the
		// calling thread.
		assertEquals(NewsFeedState.available, middle.getNewsFeedState());
		waitFor("the trial feed again", () -> mService.getNewsFeedObjList().size() == 1);
		// Draining and idling deliver any late answer to the cancelled zip request. The edition
		// must stay available and no zip may appear.
		drainTasks();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NewsFeedState.available, middle.getNewsFeedState());
		assertFalse(new File(FileManager.getZipPath(MIDDLE)).exists());
	}

	@Test
	public void autoDownloadWaitsForWifiAndAutoDeleteRemovesOldEditions() {
		startAsSubscriber();
		NewsFeedObj oldest = shown(OLDEST);
		mService.requestChange(oldest, RequestEvent.click);
		waitState(oldest, NewsFeedState.goodToRead);
		// 10 × 24 × 3600 × 1000L is 864,000,000 ms, ten days before now, formatted as yyyy-MM-dd.
		// That is past the one-week auto delete set below. The L keeps the product in long
		// arithmetic.
		String tenDaysAgo = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 10 * 24 * 3600 * 1000L));
		oldest.setDate(tenDaysAgo);
		// delete after one week; auto download on Wi-Fi only, the network being mobile
		prefs().edit().putInt("auto_delete_time_type", 1).putBoolean("isautodownload", true).putBoolean("iswifionly", true).commit();
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is mobile, so with Wi-Fi only set, auto download must hold back.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

		int refreshes = broadcasts(R.string.action_refresh_newsfeed);
		// Starting auto download runs the auto delete at once: the ten-day-old edition loses its
		// folder and goes back to available.
		mService.startAutoDownload();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NewsFeedState.available, oldest.getNewsFeedState());
		assertFalse(new File(FileManager.getArchiveDir() + OLDEST).exists());

		// The refresh comes later from a timer, so this waits for the broadcast count to rise
		// above the count taken just before.
		waitFor("the timer's refresh", () -> broadcasts(R.string.action_refresh_newsfeed) > refreshes);
		NewsFeedObj newest = NewsFeedObj.getObj(mService.getNewsFeedObjList(), NEWEST);
		// On mobile, the newest edition is left notAvailable instead of being downloaded.
		assertEquals(NewsFeedState.notAvailable, newest.getNewsFeedState());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Advancing the looper clock by the retry time runs the retry, which now sees Wi-Fi and
		// downloads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CONFIG.AUTO_DOWNLOAD_RETRY_TIME));
		waitState(newest, NewsFeedState.goodToRead);
		assertTrue(editionInPlace(NEWEST));

		// auto download switched off in the settings: the auto delete goes on (the server down, so
		// that no refresh gives the edition its own date back)
		mService.stopAutoDownload();
		mServer.stop();
		newest.setDate(tenDaysAgo);
		// Advancing by one auto-delete interval runs the timed delete pass, which removes the
		// back-dated edition.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CONFIG.AUTO_DELETE_INTERVAL));
		assertFalse(editionInPlace(NEWEST));
	}
}
