/*
 * Tests DatabaseHelper against editions the test writes itself in the unzipped layout: a page PNG,
 * the edition's SQLite file with article, page-box, link and TOC tables, photos.sqlite and
 * videos.sqlite. Each test builds an edition with makeEdition, opens it with open(), queries it
 * and ends with closeDatabase. Query methods take a 0-based page index, while PAGE_ARTICLE and
 * PAGE_URL rows store 1-based page numbers and the photos and videos rows store 0-based ones. The
 * headline and first section can be varied, so two editions can be told apart.
 */
package com.dorvinor.newspaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.dorvinor.newspaper.model.ArticleArticle;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.util.DatabaseHelper.OutlineInfo;
import com.dorvinor.newspaper.util.DatabaseHelper.PageArticle;
import com.dorvinor.newspaper.util.DatabaseHelper.PageContinuation;
import com.dorvinor.newspaper.util.DatabaseHelper.PageGallery;
import com.dorvinor.newspaper.util.DatabaseHelper.PagePic;
import com.dorvinor.newspaper.util.DatabaseHelper.PageUrl;
import com.dorvinor.newspaper.util.DatabaseHelper.PageVideo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DatabaseHelper as MainPDFActivity uses it, on editions laid out as the unzipped edition zip under
 * FileManager.getArchiveDir() + key + "/".
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	/**
	 * The key names the edition's folder and its SQLite file.
	 */
	private static final String KEY = "ODT_2026_12_16";

	private final DatabaseHelper mHelper = DatabaseHelper.getInstance();

	/**
	 * Returns the edition folder with a trailing slash. Calling it again for the same key adds
	 * fresh rows only if the SQLite files were removed in between, since tables are created
	 * without IF NOT EXISTS.
	 */
	private static String makeEdition(String key, String headline, String firstSection) throws IOException {
		String dir = FileManager.getArchiveDir() + key + "/";
		new File(dir + "pagepng").mkdirs();
		// A 4×6 image stands for page 1; the thumbnail test expects exactly these sizes for page
		// index 0.
		ImageIO.write(new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB), "png", new File(dir + "pagepng/s_Pg001.png"));

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dir + key + ".sqlite", null);
		db.execSQL("CREATE TABLE ARTICLE_ARTICLE (ID INTEGER, HEADLINE1 TEXT, HEADLINE2 TEXT, BYLINE TEXT,"
				+ " CONTENT TEXT, ARTICLE_ID TEXT, PAGE_NO INTEGER, CONTINUATION_TO TEXT)");
		// Article A1 on page 1 continues as A1b, which is on page 2.
		insert(db, "ARTICLE_ARTICLE", 1, headline, "Spending rises", "Ann Lee", "The council voted for the harbour plan.", "A1", 1, "A1b");
		// The apostrophe in this content is what the quoted-word search below looks for.
		insert(db, "ARTICLE_ARTICLE", 2, "Summer fair opens", "", "Tom Price", "Mayor O'Neil cut the ribbon.", "A2", 1, null);
		insert(db, "ARTICLE_ARTICLE", 3, "Council, continued", "", "Ann Lee", "Work starts in spring.", "A1b", 2, null);
		db.execSQL("CREATE TABLE PAGE_ARTICLE (PAGE_NO INTEGER, PAGE_WIDTH INTEGER, PAGE_HEIGHT INTEGER,"
				+ " HEADLINE_BOX TEXT, ARTICLE_ID TEXT, CONTINUATION_BOX TEXT, CONTINUATION_TO TEXT)");
		// Boxes are four space-separated numbers read as left, top, right, bottom: "10 20 590 120"
		// becomes Rect(10, 20, 590, 120).
		insert(db, "PAGE_ARTICLE", 1, 600, 800, "10 20 590 120", "A1", "400 700 590 740", "A1b");
		// This row has no continuation box, so only A1 shows up among page 1's continuations.
		insert(db, "PAGE_ARTICLE", 1, 600, 800, "10 300 290 360", "A2", null, null);
		insert(db, "PAGE_ARTICLE", 2, 600, 800, "10 20 590 100", "A1b", null, null);
		db.execSQL("CREATE TABLE PAGE_URL (LINK_ID TEXT, TARGET TEXT, LINK_BOX TEXT, PAGE_NO INTEGER)");
		insert(db, "PAGE_URL", "L1", "http://example.com/fair", "20 760 200 790", 1);
		db.execSQL("CREATE TABLE TOC (SECTION_NAME TEXT, SECTION_START_PAGE_NO INTEGER)");
		// Each TOC row becomes an outline entry of page number and section name, for example "1
		// News".
		insert(db, "TOC", firstSection, 1);
		insert(db, "TOC", "Sport", 2);
		db.close();

		db = SQLiteDatabase.openOrCreateDatabase(dir + "photos.sqlite", null);
		db.execSQL("CREATE TABLE photos (x INTEGER, y INTEGER, width INTEGER, height INTEGER, video_url TEXT,"
				+ " title TEXT, is_in_paper INTEGER, singleImageName TEXT, page_number INTEGER)");
		// The gallery box on page index 0: x, y, width, height 50, 400, 200, 150 become Rect(50,
		// 400, 250, 550). The title the test expects, "fair", is this row's video_url value.
		insert(db, "photos", 50, 400, 200, 150, "fair", "Fair photos", 1, "", 0);
		// These two rows are not in the paper. They are the gallery's pictures, linked by "fair"
		// and returned in row order.
		insert(db, "photos", 0, 0, 0, 0, "fair", "Stage", 0, "fair_1.jpg", 0);
		insert(db, "photos", 0, 0, 0, 0, "fair", "Crowd", 0, "fair_2.jpg", 0);
		// A single picture with no gallery: 300 + 100 and 400 + 80 give Rect(300, 400, 400, 480).
		insert(db, "photos", 300, 400, 100, 80, "", "The mayor", 1, "mayor.jpg", 0);
		db.close();

		db = SQLiteDatabase.openOrCreateDatabase(dir + "videos.sqlite", null);
		db.execSQL("CREATE TABLE videos (x INTEGER, y INTEGER, width INTEGER, height INTEGER, video_url TEXT, page_number INTEGER)");
		insert(db, "videos", 100, 500, 320, 180, "http://example.com/fair.mp4", 0);
		// This video is on page index 1, so page 0's list holds only the first row.
		insert(db, "videos", 10, 10, 50, 50, "http://example.com/sport.mp4", 1);
		db.close();
		return dir;
	}

	private static void insert(SQLiteDatabase db, String table, Object... values) {
		// One "?" per value: three values give "?,?,?".
		StringBuilder marks = new StringBuilder("?");
		for (int i = 1; i < values.length; i++)
			marks.append(",?");
		// Values are passed as bound arguments, so text such as O'Neil needs no escaping in the
		// SQL.
		db.execSQL("INSERT INTO " + table + " VALUES (" + marks + ")", values);
	}

	private String open(String key, String headline, String firstSection) throws IOException {
		String dir = makeEdition(key, headline, firstSection);
		// The database path comes from FileManager.getDatabasePath, and the picture and video
		// files from the folder; "1 MB" and 2 are passed as they stand.
		mHelper.openDatabase(FileManager.getDatabasePath(key), dir, "1 MB", 2);
		return dir;
	}

	@Test
	public void searchFindsHeadlineContentAndQuotedWordsAndArticleInfo() throws IOException {
		open(KEY, "Council budget approved", "News");
		// Reopening (as after a rotation) rebuilds the FTS copy without doubling its rows.
		mHelper.closeDatabase();
		mHelper.openDatabase(FileManager.getDatabasePath(KEY), FileManager.getArchiveDir() + KEY + "/", "1 MB", 2);

		List<ArticleArticle> hits = mHelper.searchKeywordFTS("budget");
		assertEquals(1, hits.size());
		ArticleArticle a = hits.get(0);
		assertEquals(Arrays.asList("A1", "Council budget approved", "Spending rises", "Ann Lee",
				"The council voted for the harbour plan.", "A1b"), Arrays.asList(a.getArticleId(), a.getHeadline1(),
				a.getHeadline2(), a.getByline(), a.getContent(), a.getContinuationId()));
		// The article keeps the 1-based page number stored in its row.
		assertEquals(1, a.getPage_No());
		hits = mHelper.searchKeywordFTS("ribbon");
		assertEquals(1, hits.size());
		assertEquals("A2", hits.get(0).getArticleId());
		assertTrue(mHelper.searchKeywordFTS("zebra").isEmpty());
		// A word with an apostrophe is found like any other word.
		hits = mHelper.searchKeywordFTS("O'Neil");
		assertEquals(1, hits.size());
		assertEquals("A2", hits.get(0).getArticleId());

		ArticleArticle info = mHelper.getArticleInfo("A1b");
		assertEquals("A1b", info.getArticleId());
		assertEquals("Council, continued", info.getHeadline1());
		assertEquals("Work starts in spring.", info.getContent());
		assertEquals(2, info.getPage_No());
		// An unknown article id gives null.
		assertNull(mHelper.getArticleInfo("A9"));
		mHelper.closeDatabase();
	}

	@Test
	public void pageDimensionsLinksAndThumbnail() throws IOException {
		open(KEY, "Council budget approved", "News");
		// Index 0 reads the PAGE_NO 1 rows. Index 5 matches no rows, so the result is null.
		PointF size = mHelper.getPageDimensions(0);
		assertEquals(new PointF(600, 800), size);
		assertNull(mHelper.getPageDimensions(5));

		// Page 1's two article boxes come back in insertion order.
		List<PageArticle> articles = mHelper.getArticleDimensionsForPage(0);
		assertEquals(2, articles.size());
		assertEquals("A1", articles.get(0).getArticleId());
		assertEquals(new Rect(10, 20, 590, 120), articles.get(0).getRect());
		assertEquals("A2", articles.get(1).getArticleId());
		assertEquals(new Rect(10, 20, 590, 100), mHelper.getArticleDimensions("A1b").getRect());
		// For an unknown id, getArticleDimensions still returns an object, but its rect is null;
		// getArticleInfo returns null instead.
		assertNull(mHelper.getArticleDimensions("A9").getRect());

		List<PageContinuation> continuations = mHelper.getContinuationDimensionsForPage(0);
		assertEquals(1, continuations.size());
		assertEquals("A1b", continuations.get(0).getArticleId());
		assertEquals(new Rect(400, 700, 590, 740), continuations.get(0).getRect());

		List<PageUrl> urls = mHelper.getUrlDimensionsForPage(0);
		assertEquals(1, urls.size());
		assertEquals("http://example.com/fair", urls.get(0).getTarget());
		assertEquals(new Rect(20, 760, 200, 790), urls.get(0).getRect());
		// Page index 1 (PAGE_NO 2) has no links, so the list is empty, not null.
		assertTrue(mHelper.getUrlDimensionsForPage(1).isEmpty());

		// The thumbnail is read from the page PNG, so it has the PNG's 4×6 size.
		Bitmap thumb = mHelper.getPageThumbnail(0);
		assertEquals(4, thumb.getWidth());
		assertEquals(6, thumb.getHeight());
		mHelper.closeDatabase();
	}

	@Test
	public void galleriesPicturesAndVideosComeFromTheEditionFolder() throws IOException {
		String dir = open(KEY, "Council budget approved", "News");
		List<PageGallery> galleries = mHelper.getGalleryDimensionsForPage(0);
		assertEquals(1, galleries.size());
		assertEquals("fair", galleries.get(0).getTitle());
		assertEquals(new Rect(50, 400, 250, 550), galleries.get(0).getRect());

		PagePic mayor = null;
		// The picture list may hold other rows as well, so the mayor's picture is picked out by
		// its file name.
		for (PagePic pic : mHelper.getPictureDimensionsForPage(0))
			if ("mayor.jpg".equals(pic.getName()))
				mayor = pic;
		assertEquals("The mayor", mayor.getCaption());
		assertEquals(new Rect(300, 400, 400, 480), mayor.getRect());

		List<String> names = new ArrayList<String>();
		List<String> captions = new ArrayList<String>();
		mHelper.getPicturesForGallery("fair", names, captions);
		// Each name is the edition folder plus "ImageGallery/" plus the row's file name, in row
		// order, with the captions in the same order.
		assertEquals(Arrays.asList(dir + "ImageGallery/fair_1.jpg", dir + "ImageGallery/fair_2.jpg"), names);
		assertEquals(Arrays.asList("Stage", "Crowd"), captions);

		List<PageVideo> videos = mHelper.getVideoDimensionsForPage(0);
		assertEquals(1, videos.size());
		assertEquals("http://example.com/fair.mp4", videos.get(0).getTarget());
		// 100 + 320 and 500 + 180 give Rect(100, 500, 420, 680).
		assertEquals(new Rect(100, 500, 420, 680), videos.get(0).getRect());

		mHelper.closeDatabase();
		// The gallery and video databases are fields reachable from this package, so the test
		// checks that closeDatabase closed them too.
		assertFalse(mHelper.mGalleryDatabase.isOpen());
		assertFalse(mHelper.mVideoDatabase.isOpen());
	}

	@Test
	public void tocKeepsItsOrderAndIsReloadedAfterClose() throws IOException {
		open(KEY, "Council budget approved", "News");
		List<OutlineInfo> toc = mHelper.getOutlineInfos();
		assertEquals(2, toc.size());
		assertEquals("1 News", toc.get(0).getInfo());
		assertEquals("2 Sport", toc.get(1).getInfo());
		// A second call returns the same list object, so the outline is cached while the edition
		// stays open.
		assertSame(toc, mHelper.getOutlineInfos());
		mHelper.closeDatabase();

		// A different edition with another first section shows that closeDatabase dropped the
		// cached outline.
		open("ODT_2026_12_15", "Council budget approved", "Front");
		assertEquals("1 Front", mHelper.getOutlineInfos().get(0).getInfo());
		mHelper.closeDatabase();
	}

	/**
	 * The file key is set to the id because the cross-edition search finds each edition's files by
	 * that key.
	 */
	private static NewsFeedObj edition(String key) {
		NewsFeedObj obj = new NewsFeedObj();
		obj.setId(key);
		obj.setFileKey(key);
		return obj;
	}

	@Test
	public void searchAcrossDownloadedEditionsTagsEachHit() throws IOException {
		// The older edition is opened; the newer one is only written to disk.
		open("ODT_2026_12_15", "Storm warning issued", "News");
		makeEdition(KEY, "Storm clears at last", "News");
		NewsFeedObj older = edition("ODT_2026_12_15");
		NewsFeedObj newer = edition(KEY);
		List<NewsFeedObj> downloaded = Arrays.asList(older, newer);

		// The lower-case search finds "Storm" headlines. Hits follow the order of the edition
		// list, each tagged with the very edition object it came from.
		List<ArticleArticle> hits = mHelper.searchKeywordInAllDatabase(downloaded, "storm");
		assertEquals(2, hits.size());
		assertSame(older, hits.get(0).getNewsFeedOjb());
		assertEquals("Storm warning issued", hits.get(0).getHeadline1());
		assertSame(newer, hits.get(1).getNewsFeedOjb());
		hits = mHelper.searchKeywordInAllDatabase(downloaded, "clears");
		assertEquals(1, hits.size());
		assertSame(newer, hits.get(0).getNewsFeedOjb());

		// An empty or a null list gives null, not an empty result.
		assertNull(mHelper.searchKeywordInAllDatabase(new ArrayList<NewsFeedObj>(), "storm"));
		assertNull(mHelper.searchKeywordInAllDatabase(null, "storm"));
		// the edition open before the search still answers
		assertEquals("Storm warning issued", mHelper.getArticleInfo("A1").getHeadline1());
		mHelper.closeDatabase();
	}
}
