/*
 * Drives MainPDFActivity end to end under Robolectric. setUp fetches the edition archive from
 * EditionServer, unpacks it into the archive folder, binds DownloadService and adds a feed object
 * ready to read. open then starts the reader through the Intent the service itself produces.
 * Helpers act as a user would: swipe sends a fast drag, inWindows and clickRow reach lists in
 * popup windows, search types a word and presses Enter, turn recreates the activity with new
 * qualifiers, and clip hands a crop result straight to onActivityResult. The tests check page
 * labels, spreads, zoom, search, clippings, sharing, rotation, back, exit, and an unreadable PDF.
 */
package com.dorvinor.newspaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.model.ClippingItem;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.SearchTaskResult;
import com.dorvinor.newspaper.host.Host;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.service.ServiceTestSupport;
import com.dorvinor.newspaper.util.FileManager;
import com.dorvinor.newspaper.util.LocalPersistence;
import com.dorvinor.newspaper.view.PDFReaderView;
import com.dorvinor.newspaper.view.PageView;
import com.dorvinor.newspaper.view.SearchListDecor;
import com.dorvinor.util.cropimage.CropImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.EditionServer;

/**
 * The reader on the sample edition of the server stand-in, unzipped as the service unzips it and
 * opened with the Intent of DownloadService.startToRead. Real drawing (NATIVE graphics) only where a
 * PNG of the reader is taken: there BitmapFactory.decodeFile fails on JDK 17 without
 * --add-opens java.base/java.io=ALL-UNNAMED.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPDFActivityTest {
	static final String KEY = "ODT_2026_12_16";
	/**
	 * Kept in a static field, so a later setUp skips the download whenever the bytes are already
	 * held.
	 */
	private static byte[] sZip;

	Application mApp;
	DownloadService mService;
	NewsFeedObj mObj;
	ActivityController<MainPDFActivity> mController;

	@Before
	public void setUp() throws Exception {
		if (sZip == null) {
			EditionServer server = EditionServer.start(0);
			try (InputStream in = new URL(server.getBaseUrl() + "editions/" + KEY + ".zip").openStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				sZip = out.toByteArray();
			} finally {
				server.stop();
			}
		}
		String dir = FileManager.getArchiveDir() + KEY + "/";
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(sZip))) {
			// Each entry is written under the edition's folder, with its parent folders made
			// first. Files.copy reads only the current entry from the zip stream.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				File f = new File(dir + e.getName());
				if (e.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					Files.copy(zip, f.toPath());
				}
			}
		}
		mApp = RuntimeEnvironment.getApplication();
		// The service is bound directly, and the edition is added to its list as goodToRead, the
		// state startToRead is given here.
		mService = ServiceTestSupport.bind(mApp, null);
		mObj = new NewsFeedObj();
		mObj.setId(KEY);
		mObj.setFileKey(KEY);
		mObj.setDisplayDate("Wednesday, 16 December 2026");
		mObj.setNewsFeedState(NewsFeedObj.NewsFeedState.goodToRead);
		mService.getNewsFeedObjList().add(mObj);
	}

	@After
	public void tearDown() {
		// A test that reopens the reader destroys the old controller first, so only a controller
		// not yet destroyed is torn down.
		if (mController != null && !mController.get().isDestroyed())
			mController.pause().stop().destroy();
	}

	static void idle() {
		// Runs the pending tasks of the main looper, so posted layout passes, clicks and window
		// work finish before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** opens the reader on page as the service does */
	MainPDFActivity open(int page) {
		// The page is set on the feed object, which is how the service carries the page to open.
		// Pages here count from 1, while PageView.getPage counts from 0: open(2) shows view 1.
		mObj.setCurrentPageNum(page);
		mService.startToRead(mObj);
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(MainPDFActivity.class.getName(), intent.getComponent().getClassName());
		mController = Robolectric.buildActivity(MainPDFActivity.class, intent).setup();
		idle();
		return mController.get();
	}

	static PDFReaderView docView(MainPDFActivity a) {
		// The reader view is the first child of the page container.
		return (PDFReaderView) ((ViewGroup) a.findViewById(R.id.page_container)).getChildAt(0);
	}

	static String label(MainPDFActivity a) {
		return ((TextView) a.findViewById(R.id.tv_page_range)).getText().toString();
	}

	/** a fast horizontal drag across the page, to the left for the next page */
	static void swipe(View view, boolean next) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		// For the next page, x falls from 280 to 60 within 30 ms at a fixed y. GestureDetector
		// then reports a fling that is horizontal and negative, and PDFReaderView.onFling maps
		// that to the next index.
		float[] xs = next ? new float[] { 280, 220, 140, 60 } : new float[] { 60, 120, 200, 280 };
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, xs[1], y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, xs[2], y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, xs[3], y, 0));
		idle();
	}

	/** the view of id in the newest window over the activity that holds one (popups, the search list) */
	static View inWindows(MainPDFActivity a, int id) {
		ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
		List<View> views = wm.getViews();
		// Windows are searched from the newest down, so a popup over an older window is found
		// first.
		for (int i = views.size() - 1; i >= 0; i--) {
			View found = views.get(i).findViewById(id);
			if (found != null)
				return found;
		}
		return null;
	}

	/** clicks the row of list whose TextView textId reads text */
	static void clickRow(AbsListView list, int textId, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are made fresh from the adapter, so rows not on screen can be matched too. The
			// click uses the row's position as its id.
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(((TextView) row.findViewById(textId)).getText().toString().trim())) {
				list.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pagesAreShownSwipedAndLabelled() throws Exception {
		MainPDFActivity a = open(2);
		PDFReaderView doc = docView(a);
		assertEquals("2 / 4", label(a));
		assertEquals(1, ((PageView) doc.getDisplayedView()).getPage());
		assertEquals("Wednesday, 16 December 2026", ((TextView) a.findViewById(R.id.tv_date_info)).getText().toString());

		// Host.savePng draws the activity into a PNG file. Decoding it back gives pixels that can
		// be tested.
		Bitmap shot = BitmapFactory.decodeFile(Host.savePng(a, "reader-portrait").getPath());
		int[] xy = new int[2];
		doc.getLocationInWindow(xy);
		// the page is drawn: white paper in the middle of the page container
		assertEquals(0xFFFFFFFF, shot.getPixel(xy[0] + doc.getWidth() / 2, xy[1] + doc.getHeight() - 40));

		// From page 2, next gives 3, and two steps back give 1. A further step back from the first
		// view is ignored, because showView rejects index -1.
		swipe(doc, true);
		assertEquals("3 / 4", label(a));
		swipe(doc, false);
		swipe(doc, false);
		assertEquals("1 / 4", label(a));
		swipe(doc, false);
		assertEquals("1 / 4", label(a));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void landscapeShowsSpreadsAndRotationKeepsThePage() throws Exception {
		MainPDFActivity a = open(3);
		// Opened at 3 in portrait and moved to 4. After the turn, the landscape reader still shows
		// page 4, which is a view of its own. A back swipe shows the spread 2 - 3, with two pages
		// in one view.
		swipe(docView(a), true);
		assertEquals("4 / 4", label(a));
		a = turn("+land");
		assertEquals("4 / 4", label(a));
		swipe(docView(a), false);
		assertEquals("2 - 3 / 4", label(a));
		assertEquals(2, ((PageView) docView(a).getDisplayedView()).getPages().length);
		Host.savePng(a, "reader-landscape");
		swipe(docView(a), false);
		assertEquals("1 / 4", label(a));
		// In landscape, forward from view 1 lands on the spread 2 - 3. Turning to portrait shows
		// its first page, 2.
		swipe(docView(a), true);
		a = turn("+port");
		assertEquals("2 / 4", label(a));
		// back on page 1, turning keeps page 1 both ways, not the page the edition was opened at
		swipe(docView(a), false);
		assertEquals("1 / 4", label(turn("+land")));
		assertEquals("1 / 4", label(turn("+port")));
	}

	/** turns the device and gives the reader made again */
	MainPDFActivity turn(String orientation) {
		// The qualifiers change the configuration, recreate builds a new activity, and idle lets
		// its layout and restore run.
		RuntimeEnvironment.setQualifiers(orientation);
		mController.recreate();
		idle();
		return mController.get();
	}

	@Test
	public void sectionOpensItsPage() {
		MainPDFActivity a = open(1);
		a.findViewById(R.id.btn_show_outline).performClick();
		idle();
		ListView sections = (ListView) inWindows(a, R.id.sections_list);
		// The outline popup lists four sections. The row reading "3 Business" opens view index 2,
		// labelled 3.
		assertEquals(4, sections.getCount());
		clickRow(sections, R.id.section_list_item, "3 Business");
		assertEquals("3 / 4", label(a));
		assertEquals(2, ((PageView) docView(a).getDisplayedView()).getPage());
	}

	@Test
	public void thumbnailOpensItsPage() {
		MainPDFActivity a = open(2);
		a.findViewById(R.id.btn_show_thumbnail).performClick();
		idle();
		GridView grid = (GridView) inWindows(a, R.id.thumbnail_list);
		// the blank first cell, then the four pages in order, the current one marked
		assertEquals(5, grid.getCount());
		for (int i = 1; i < 5; i++)
			assertEquals(String.valueOf(i), ((TextView) grid.getAdapter().getView(i, null, grid)
					.findViewById(R.id.tv_page_thumbnail_num)).getText().toString());
		// Cell 2 holds page 2, the page the reader was opened at, so its mask is visible.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.img_page_thumbnail_mask).getVisibility());
		clickRow(grid, R.id.tv_page_thumbnail_num, "4");
		assertEquals("4 / 4", label(a));
	}

	@Test
	public void searchOpensTheResultPage() throws Exception {
		MainPDFActivity a = search(open(1), "lighthouse");
		ListView results = SearchListDecor.getInstance().getListView();
		// Three hits for the word. Clicking the hit on page 4 moves the reader there.
		assertEquals(3, results.getCount());
		clickRow(results, R.id.tv_search_result_date, "p. 4");
		final PDFReaderView doc = docView(a);
		// Polls until the reader shows view 3, instead of asserting as soon as the click returns.
		ServiceTestSupport.waitFor("the result page", () -> doc.getDisplayedViewIndex() == 3);
		assertEquals("4 / 4", label(a));
		// A scale above 1 shows the reader zoomed to the hit's headline. The stored search result
		// holds one box for the single page of that view.
		assertTrue(docView(a).getScale() > 1);
		assertEquals(1, SearchTaskResult.get().searchBoxes[0].length);

		// A word with no hits leaves the list empty and shows the no-result line in the search
		// window.
		search(a, "nothingsuch");
		assertEquals(0, SearchListDecor.getInstance().getListView().getCount());
		assertEquals(View.VISIBLE, inWindows(a, R.id.tv_no_result_found).getVisibility());

		// landscape: the article in a dialog, the word highlighted
		mController.pause().stop().destroy();
		RuntimeEnvironment.setQualifiers("+land");
		a = search(open(1), "solar");
		assertTrue(SearchListDecor.getInstance().isIsShowing());
		clickRow(SearchListDecor.getInstance().getListView(), R.id.tv_search_result_date, "p. 3");
		assertEquals("2 - 3 / 4", label(a));
		// zoomed to the headline on the right-hand page of the spread
		assertTrue(docView(a).getDisplayedView().getTranslationX() < -docView(a).getWidth());
		Spanned headline = (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.headline1)).getText();
		assertEquals("Solar farm powers ten thousand homes", headline.toString());
		// One highlight span starts within the first five characters: the mark on "Solar" at the
		// start of the headline.
		assertEquals(1, headline.getSpans(0, 5, BackgroundColorSpan.class).length);
	}

	static MainPDFActivity search(MainPDFActivity a, String text) {
		EditText field = (EditText) a.findViewById(R.id.et_search_field);
		field.setText(text);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		return a;
	}

	@Test
	public void clippingIsAddedListedForwardedAndDeleted() {
		MainPDFActivity a = open(1);
		View button = a.findViewById(R.id.btn_to_clippings);
		button.performClick();
		idle();
		// With no clipping saved yet, the list in the clipping window is hidden.
		assertEquals(View.GONE, inWindows(a, R.id.list_clipping).getVisibility());

		inWindows(a, R.id.img_clipping_add).performClick();
		idle();
		// The add button starts CropImage for a result. Here the crop activity is run by hand and
		// its result is fed back to the reader.
		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		cropper.findViewById(R.id.btn_take_clipping).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		idle();
		// A second clipping comes from a crop result sent straight in, with a 40x40 rectangle.
		clip(a, new Rect(20, 20, 60, 60));

		button.performClick();
		idle();
		ListView list = (ListView) inWindows(a, R.id.list_clipping);
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The first row is titled with the article whose headline lies under the crop.
		assertEquals("Choir sings for the hospital", ((TextView) row.findViewById(R.id.tv_clipping_title)).getText().toString());

		inWindows(a, R.id.img_clipping_forward).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Choir sings for the hospital"));
		// The mail carries both crop files as file URIs: first the path the crop activity
		// returned, then "crop.jpg" from clip.
		assertEquals("[file://" + shadowOf(cropper).getResultIntent().getAction() + ", file://crop.jpg]",
				mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());

		button.performClick();
		idle();
		// After the long press, the row is made again from the adapter before its delete button is
		// clicked. The deletion leaves one clipping in the list and one in the file.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.img_clipping_delete).performClick();
		assertEquals(1, list.getCount());
		assertEquals(1, LocalPersistence.readListFromFile(a, FileManager.getArchiveDir() + KEY + "/.clipping_info").size());

		// where no headline lies under the crop, the page shown: low on the left page of the
		// spread "2 - 3", and right of half the stored page width on a wide portrait screen
		mController.pause().stop().destroy();
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(2, clip(open(2), new Rect(120, 110, 200, 160)));
		// the reader opened anew adds to the clipping kept above, without its window opened
		assertEquals(2, LocalPersistence.readListFromFile(mApp, FileManager.getArchiveDir() + KEY + "/.clipping_info").size());
		mController.pause().stop().destroy();
		RuntimeEnvironment.setQualifiers("w800dp-h1200dp-port");
		assertEquals(2, clip(open(2), new Rect(700, 700, 780, 900)));
	}

	/** clips rect of the shown view as a crop does; gives the page of the new clipping */
	static int clip(MainPDFActivity a, Rect rect) {
		// Request code 1, with an Intent whose action is the crop file name, the same shape
		// CropImage.save returns. The last clipping saved gives the page.
		a.onActivityResult(1, Activity.RESULT_OK, new Intent("crop.jpg").putExtra("crop-rect", rect));
		List<Object> saved = LocalPersistence.readListFromFile(a, FileManager.getArchiveDir() + KEY + "/.clipping_info");
		return ((ClippingItem) saved.get(saved.size() - 1)).getPageNum();
	}

	@Test
	public void cropCancelledAddsNothingAndCropTurnedIsStartedAgain() {
		MainPDFActivity a = open(1);
		a.findViewById(R.id.btn_to_clippings).performClick();
		idle();
		inWindows(a, R.id.img_clipping_add).performClick();
		idle();
		Intent cropIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		ActivityController<CropImage> crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup();
		// A cancelled crop writes no clippings file.
		crop.get().findViewById(R.id.btn_cancel_clipping).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop.get()).getResultCode());
		shadowOf(a).receiveResult(cropIntent, Activity.RESULT_CANCELED, null);
		assertFalse(new File(FileManager.getArchiveDir() + KEY + "/.clipping_info").exists());

		// A fresh crop is built, and then the orientation changes and the activity is recreated.
		// onCreate sees that the saved orientation differs, so it sets RESULT_ORIENTATION_CHANGED
		// and finishes.
		crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup();
		RuntimeEnvironment.setQualifiers("+land");
		crop.recreate();
		assertEquals(CONFIG.RESULT_ORIENTATION_CHANGED, shadowOf(crop.get()).getResultCode());
		assertTrue(crop.get().isFinishing());
		// The reader answers that result by starting CropImage again. This is seen once a layout
		// pass has run.
		shadowOf(a).receiveResult(cropIntent, CONFIG.RESULT_ORIENTATION_CHANGED, null);
		docView(a).requestLayout();
		idle();
		assertEquals(CropImage.class.getName(),
				shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void exitBroadcastFinishesTheReader() {
		MainPDFActivity a = open(1);
		// The exit action broadcast finishes the open reader.
		mApp.sendBroadcast(new Intent(mApp.getString(R.string.action_exit_app)));
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void backGoesHomeSavingThePage() {
		MainPDFActivity a = open(1);
		// Two forward swipes from page 1 reach page 3. Back then finishes the reader, starts the
		// home action, and stores page 3 on the feed object.
		swipe(docView(a), true);
		swipe(docView(a), true);
		a.onBackPressed();
		idle();
		assertTrue(a.isFinishing());
		assertEquals(mApp.getString(R.string.action_home_activity), shadowOf(a).getNextStartedActivity().getAction());
		assertEquals(3, mObj.getCurrentPageNum());

		// landscape: the last spread saves its page, and the edition reopens there
		mController.pause().stop().destroy();
		RuntimeEnvironment.setQualifiers("+land");
		a = open(1);
		// In landscape, two forward swipes from view 1 pass the spread 2 - 3 and reach page 4. The
		// page that back stored reopens the reader there.
		swipe(docView(a), true);
		swipe(docView(a), true);
		assertEquals("4 / 4", label(a));
		a.onBackPressed();
		mController.pause().stop().destroy();
		assertEquals("4 / 4", label(open(mObj.getCurrentPageNum())));
	}

	@Test
	public void unreadablePdfIsReportedAndDeleted() throws Exception {
		// The PDF is overwritten with plain text. Opening it shows the toast, finishes the reader,
		// sets the edition back to available, and removes its folder.
		Files.write(new File(FileManager.getArchiveDir() + KEY + "/" + KEY + ".pdf").toPath(), "no pdf".getBytes());
		MainPDFActivity a = open(1);
		assertEquals("The file doesn't exist. Please re-download it.", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertEquals(NewsFeedObj.NewsFeedState.available, mObj.getNewsFeedState());
		assertFalse(new File(FileManager.getArchiveDir() + KEY).exists());
	}
}
