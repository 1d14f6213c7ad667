/*
 * Reads one downloaded newspaper issue from SQLite and turns its rows into page regions, article
 * records, full-text search hits and a table of contents. openDatabase must run first. It opens
 * the issue's article database and the gallery and video databases under the issue folder, and
 * records the folder paths. It also rebuilds a full-text copy of the article table that the search
 * methods query. The per-page methods each run one query and map its rows to Rect-based PageLink
 * objects; article tables number pages from 1, while the photo and video tables are matched
 * against the caller's page index unchanged. closeDatabase closes all three databases and drops
 * the cached outline so that the next issue reloads it.
 */
package com.dorvinor.newspaper.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.model.ArticleArticle;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.PageLink;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库工具类
 */
public class DatabaseHelper {

    /**
     * Names of the full-text table that is rebuilt from ARTICLE_ARTICLE, and of its columns;
     * searchKeywordFTS reads its result columns by these names.
     */
    static final String FTS_TABLE_NAME = "ARTICLE_ARTICLE_FTS";
    static final String ARTICLE_TABLE_NAME = "ARTICLE_ARTICLE";
    static final String COL_ID_NAME = "ID";
    static final String COL_HEADLINE1_NAME = "HEADLINE1";
    static final String COL_HEADLINE2_NAME = "HEADLINE2";
    static final String COL_BY_NAME = "BYLINE";
    static final String COL_CONTENT_NAME = "CONTENT";
    static final String COL_ARTICALE_ID = "ARTICLE_ID";
    static final String COL_PAGE_NO = "PAGE_NO";
    static final String COL_CONTINUATION_TO = "CONTINUATION_TO";
    private static final String TAG = "DBHepler";

    //changing db(video, photo, link etc.)
    private static final String VIDEO_TABLE = "videos";
    private static final String PHOTO_TABLE = "photos";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    /**
     * The video_url column is read as the video target from the videos table and as the gallery
     * name from the photos table; GALLERY_NAME holds the same column name.
     */
    private static final String VIDEO_URL = "video_url";
    private static final String GALLERY_NAME = "video_url";
    private static final String PHOTO_CAPTION = "title";
    private static final String PHOTO_IS_IN_PAPER = "is_in_paper";
    private static final String PHOTO_NAME = "singleImageName";
    /**
     * page_number in photos and videos is compared with the caller's page index as given, without
     * the +1 that the article tables' PAGE_NO needs.
     */
    private static final String PHOTO_PAGE_NO = "page_number";
    private static final String VIDEO_PAGE_NO = "page_number";

    /**
     * Article database of the issue opened by openDatabase; searchKeywordInAllDatabase swaps it
     * out temporarily, and checkDBStatus may replace it with a reopened handle.
     */
    SQLiteDatabase mDatabase;
    SQLiteDatabase mVideoDatabase;
    SQLiteDatabase mGalleryDatabase;
    /**
     * Static cache of TOC rows, filled by the first getOutlineInfos call and reset to null by
     * closeDatabase.
     */
    private static List<OutlineInfo> mOutlineInfos = null;

    /**
     * Issue folder passed to openDatabase; the png, gallery and advert folder paths are built by
     * appending to it.
     */
    private String mMainPath;


    private String mPngDir;//获取缩略图的png地址
    private String mFileSize;
    private String mGalleryDir;//获取图集的图片的png地址
    private String mAdvertDir;
    private int mNumPages;    //总共的页数

    private static DatabaseHelper mHelper = null;
    /**
     * The SQL fragments carry their own spaces so they can be joined directly, e.g. SELECT + "*" +
     * FROM + "TOC" gives "select * from TOC".
     */
    private static final String SELECT = "select ";
    private static final String FROM = " from ";
    private static final String WHERE = " where ";
    private static final String COMMA = ", ";
    private static final String AND = " and ";
    private static final String OR = " or ";

    /**
     * <p>功能:单例模式<br>
     */
    public static DatabaseHelper getInstance() {
        // Created lazily on the first call; the instance has no open databases until openDatabase
        // runs.
        if (mHelper == null) {
            mHelper = new DatabaseHelper();
        }
        return mHelper;
    }

    /**
     * Shifts each article box right by offset pixels in place and returns the same list, e.g. left
     * 10 and right 110 with offset 600 become 610 and 710; the Rects held by the objects are
     * changed, not copies.
     */
    public static List<PageArticle> addOffset(List<PageArticle> list, int offset) {
        for (PageArticle article : list) {
            article.getRect().offset(offset, 0);
        }
        return list;
    }

    /**
     * Same in-place horizontal shift as addOffset, applied to URL boxes.
     */
    public static List<PageUrl> addOffsetForUrl(List<PageUrl> list, int offset) {
        for (PageUrl pageUrl : list) {
            pageUrl.getRect().offset(offset, 0);
        }
        return list;
    }


    /**
     * Same in-place shift, applied to continuation boxes.
     */
    public static List<PageContinuation> addOffsetForContinuation(List<PageContinuation> list, int offset) {
        for (PageContinuation pageContinuation : list) {
            pageContinuation.getRect().offset(offset, 0);
        }
        return list;
    }


    /**
     * Iterates as PageLink because only getRect is needed; the gallery and picture variants below
     * use the same loop.
     */
    public static List<PageVideo> addOffsetForPageVideo(List<PageVideo> list, int offset) {
        for (PageLink pageLink : list) {
            pageLink.getRect().offset(offset, 0);
        }
        return list;
    }


    public static List<PageGallery> addOffsetForPageGallery(List<PageGallery> list, int offset) {
        for (PageLink pageLink : list) {
            pageLink.getRect().offset(offset, 0);
        }
        return list;
    }


    public static List<PagePic> addOffsetForPagePic(List<PagePic> list, int offset) {
        for (PageLink pageLink : list) {
            pageLink.getRect().offset(offset, 0);
        }
        return list;
    }

    /**
     * Parses a box stored as space-separated integers in left, top, right, bottom order, e.g. "10
     * 20 110 80" gives a Rect from (10,20) to (110,80); fewer than four tokens throws
     * ArrayIndexOutOfBoundsException, and a non-numeric token throws NumberFormatException.
     */
    private static Rect strToRect(String data) {
        String[] coords = data.split(" ");
        Rect rect = new Rect();
        rect.left = Integer.valueOf(coords[0]);
        rect.top = Integer.valueOf(coords[1]);
        rect.right = Integer.valueOf(coords[2]);
        rect.bottom = Integer.valueOf(coords[3]);
        return rect;
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // String.valueOf turns a null value into the text null instead of throwing; e.g. O'Neil
        // becomes O''Neil.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns null when objList is null or empty; otherwise it returns a list, possibly empty, of
     * hits from every listed issue, each tagged with the NewsFeedObj it came from.
     */
    public List<ArticleArticle> searchKeywordInAllDatabase(List<NewsFeedObj> objList, String keyword) {
        List<ArticleArticle> articleMap = null;
        if (objList != null && objList.size() != 0) {
            articleMap = new ArrayList<ArticleArticle>();
            /**
             * 搜索所有下载的报刊
             */
            String dbPath = null;
            SQLiteDatabase database = null;
            SQLiteDatabase previousDatabase = mDatabase;
            for (NewsFeedObj eachObj : objList) {
                dbPath = FileManager.getDatabasePath(eachObj.getFileKey());//获取每一份下载的文件的路径
                database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
                // searchKeywordFTS reads mDatabase, so it must point at this file's database
                // before that call; the database open before the loop is put back after each file,
                // and the file is closed, also when the search fails.
                mDatabase = database;
                try {
                    // The FTS table in each issue file is dropped and rebuilt before searching, so
                    // the hits reflect that file's current ARTICLE_ARTICLE rows.
                    database.execSQL("DROP TABLE IF EXISTS " + FTS_TABLE_NAME);
                    database.execSQL("CREATE VIRTUAL TABLE " + FTS_TABLE_NAME + " USING" +
                            " fts3(ID, HEADLINE1, HEADLINE2 , BYLINE, CONTENT, ARTICLE_ID, PAGE_NO, CONTINUATION_TO );");
                    // INSERT ... SELECT * copies columns by position, so ARTICLE_ARTICLE must have
                    // exactly these eight columns in this order.
                    database.execSQL(String.format("INSERT INTO %s SELECT * FROM %s", FTS_TABLE_NAME, 	ARTICLE_TABLE_NAME));

                    List<ArticleArticle> resultList = searchKeywordFTS(keyword);
                    if (resultList.size() > 0) {
                        for (ArticleArticle article : resultList) {
                            article.setNewsFeedOjb(eachObj);
                            articleMap.add(article);
                        }
                    }
                } finally {
                    database.close();
                    mDatabase = previousDatabase;
                }
            }
        }
        return articleMap;
    }

    /**
     * Must run before any query method. databasePath is the issue's article file; the gallery and
     * video database paths and the png, gallery and advert folders are all formed by appending
     * CONFIG names to mainPath.
     */
    public void openDatabase(String databasePath, String mainPath, String fileSize, int numPages) {
        mDatabase = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
        mGalleryDatabase = SQLiteDatabase.openOrCreateDatabase(mainPath + CONFIG.GALLERY_DB_NAME + CONFIG.SQLITE_NAME, null);
        mVideoDatabase = SQLiteDatabase.openOrCreateDatabase(mainPath + CONFIG.VIDEO_DB_NAME + CONFIG.SQLITE_NAME, null);

        LOG.d(TAG, "@@@@!!!!! The %s has been opened!!!", mDatabase.toString());

        //path infos
        mMainPath = mainPath;
        mPngDir = mMainPath + CONFIG.PNG_FOLDER_NAME;
        mFileSize = fileSize;
        mGalleryDir = mMainPath + CONFIG.GALLERY_FOLDER_NAME;
        mAdvertDir = mMainPath + CONFIG.ADVERT_FOLDER_NAME;
        mNumPages = numPages;

        // The full-text table is recreated on every open so searchKeywordFTS sees this issue's
        // articles; the same column-order rule as in searchKeywordInAllDatabase applies to the
        // copy.
        mDatabase.execSQL("DROP TABLE IF EXISTS " + FTS_TABLE_NAME);
        mDatabase.execSQL("CREATE VIRTUAL TABLE " + FTS_TABLE_NAME + " USING" +
                " fts3(ID, HEADLINE1, HEADLINE2 , BYLINE, CONTENT, ARTICLE_ID, PAGE_NO, CONTINUATION_TO );");
        mDatabase.execSQL(String.format("INSERT INTO %s SELECT * FROM %s", FTS_TABLE_NAME, ARTICLE_TABLE_NAME ));
    }

    public void closeDatabase() {
        // Clearing the outline cache here makes getOutlineInfos read the next opened issue's TOC
        // instead of returning this issue's sections.
        mOutlineInfos = null;
        mDatabase.close();
        mGalleryDatabase.close();
        mVideoDatabase.close();
        LOG.d(TAG, "!!!!!!!!! The %s has been closed!!!", mDatabase.toString());
    }

    /**
     * Looks up PAGE_WIDTH and PAGE_HEIGHT for a 0-based page, so pageNo 0 queries PAGE_NO='1'.
     * Returns null when the database can't be reopened or no row matches; only the first matching
     * row is used.
     */
    public PointF getPageDimensions(int pageNo) {
        PointF p = null;
        Cursor c;

        String pageQuery = SELECT + "*" + FROM + "PAGE_ARTICLE"
                + WHERE + "PAGE_NO='" + String.valueOf(pageNo + 1) + "'";
        // checkDBStatus reopens the article file from its own path if it was closed, so this query
        // still runs after the handle was closed.
        if (checkDBStatus()) {
            c = mDatabase.rawQuery(pageQuery, null);
            int widthIndex = c.getColumnIndex("PAGE_WIDTH");
            int heightIndex = c.getColumnIndex("PAGE_HEIGHT");
            if (c.moveToFirst()) {
                p = new PointF();
                p.x = c.getInt(widthIndex);
                p.y = c.getInt(heightIndex);
            } else
                LOG.e(TAG, "getPageDimensions() got nothing for page %d", pageNo);

            c.close();
        } else
            LOG.e(TAG, "getPageDimensions() open DB %s failed");

        return p;
    }

    /**
     * Returns one PageArticle per PAGE_ARTICLE row of the 0-based page (pageNo 2 reads
     * PAGE_NO='3'), boxing each headline with strToRect; an empty list means the page has no
     * articles. Every row's HEADLINE_BOX must hold four integers.
     */
    public List<PageArticle> getArticleDimensionsForPage(int pageNo) {
        ArrayList<PageArticle> pageArticles = new ArrayList<PageArticle>();

        String dimensionsQuery = SELECT + "HEADLINE_BOX, ARTICLE_ID"
                + FROM + "PAGE_ARTICLE"
                + WHERE + "PAGE_NO='" + String.valueOf(pageNo + 1) + "'";
        Cursor cursor = mDatabase.rawQuery(dimensionsQuery, null);

        int headlineIndex = cursor.getColumnIndex("HEADLINE_BOX");
        int articleIndex = cursor.getColumnIndex("ARTICLE_ID");

        while (cursor.moveToNext()) {
            String data = cursor.getString(headlineIndex);
            Rect rect = strToRect(data);
            String articleId = cursor.getString(articleIndex);
            PageArticle article = new PageArticle(articleId, rect);
            pageArticles.add(article);
        }

        cursor.close();
        return pageArticles;
    }

    /**
     * Collects each link box and its TARGET string from PAGE_URL for the page, with the same +1
     * page mapping as the article queries.
     */
    public List<PageUrl> getUrlDimensionsForPage(int pageNo) {
        List<PageUrl> pageUrls = new ArrayList<PageUrl>();

        String dimensionsQuery = SELECT + "LINK_ID, TARGET, LINK_BOX"
                + FROM + "PAGE_URL"
                + WHERE + "PAGE_NO='" + String.valueOf(pageNo + 1) + "'";
        Cursor cursor = mDatabase.rawQuery(dimensionsQuery, null);

        int linkBoxIndex = cursor.getColumnIndex("LINK_BOX");
        int targetIndex = cursor.getColumnIndex("TARGET");
        while (cursor.moveToNext()) {
            String data = cursor.getString(linkBoxIndex);
            String target = cursor.getString(targetIndex);
            Rect rect = strToRect(data);
            PageUrl article = new PageUrl(rect, target);

            pageUrls.add(article);
        }

        cursor.close();
        return pageUrls;
    }

    /**
     * If several rows share the id, the last row's box is kept; if no row matches, the result is a
     * PageArticle whose id and rect are both null, not null itself.
     */
    public PageArticle getArticleDimensions(String articleId) {
        PageArticle retVal = new PageArticle();

        String dimensionsQuery = SELECT + "HEADLINE_BOX, ARTICLE_ID"
                + FROM + "PAGE_ARTICLE"
                + WHERE + "ARTICLE_ID='" + escapeSql(articleId) + "'";
        Cursor cursor = mDatabase.rawQuery(dimensionsQuery, null);

        int headlineIndex = cursor.getColumnIndex("HEADLINE_BOX");

        while (cursor.moveToNext()) {
            String data = cursor.getString(headlineIndex);
            Rect rect = strToRect(data);
            retVal = new PageArticle(articleId, rect);
        }

        cursor.close();
        return retVal;
    }

    /**
     * Reads the continuation box and target article of each article on the page; rows whose
     * CONTINUATION_BOX is null are skipped, so only articles that continue elsewhere appear.
     */
    public ArrayList<PageContinuation> getContinuationDimensionsForPage(int pageNo) {
        ArrayList<PageContinuation> pageContinuations = new ArrayList<PageContinuation>();

        String dimensionsQuery = SELECT + "CONTINUATION_BOX, CONTINUATION_TO"
                + FROM + "PAGE_ARTICLE"
                + WHERE + "PAGE_NO='" + String.valueOf(pageNo + 1) + "'";
        Cursor cursor = mDatabase.rawQuery(dimensionsQuery, null);

        int headlineIndex = cursor.getColumnIndex("CONTINUATION_BOX");
        int articleIndex = cursor.getColumnIndex("CONTINUATION_TO");

        while (cursor.moveToNext()) {
            String data = cursor.getString(headlineIndex);
            if (data != null) {
                Rect rect = strToRect(data);
                String articleId = cursor.getString(articleIndex);
                PageContinuation continuation = new PageContinuation(articleId, rect);
                pageContinuations.add(continuation);
            }
        }

        cursor.close();
        return pageContinuations;
    }

    /**
     * <p>功能:加载每一页的缩略图<br>
     */
    public Bitmap getPageThumbnail(int pageNo) {
        //pageNo starts with 0 as the first page
        Bitmap bm = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // pageNo is 0-based, but the file name is 1-based and padded to three digits: pageNo 0
            // loads s_Pg001.png and pageNo 11 loads s_Pg012.png, under the mPngDir that
            // openDatabase sets.
            String path = mPngDir + String.format("s_Pg%03d", pageNo + 1) + ".png";
            // decodeFile returns null when the file is missing or can't be decoded, so callers can
            // receive null.
            bm = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On OutOfMemoryError, a 1x1 ALPHA_8 bitmap built from zero color values is returned
            // instead, so callers get a bitmap rather than the error.
            int[] color = {0, 0, 0, 0};
            bm = Bitmap.createBitmap(color, 1, 1, 1, 1, Bitmap.Config.ALPHA_8);
        }
        return bm;
    }

    /**
     * <p>功能:获取具体某一页的图集区域<br>
     */
    public List<PageGallery> getGalleryDimensionsForPage(int pageNo) {
        List<PageGallery> pageGallerys = new ArrayList<PageGallery>();

        // Gallery regions are photo rows shown in the paper (is_in_paper='1') that have no
        // singleImageName; rows with a name are single pictures and are left out here.
        String dimensionsQuery = SELECT + X + COMMA + Y + COMMA + WIDTH + COMMA + HEIGHT + COMMA + VIDEO_URL
                + FROM + "'" + PHOTO_TABLE + "'"
                + WHERE + "is_in_paper='1' "
                + " and page_number='" + String.valueOf(pageNo) +
                "' and (singleImageName is NULL or singleImageName='')";
        Cursor cursor = mGalleryDatabase.rawQuery(dimensionsQuery, null);

        int xIndex = cursor.getColumnIndex(X);
        int yIndex = cursor.getColumnIndex(Y);
        int widthIndex = cursor.getColumnIndex(WIDTH);
        int heightIndex = cursor.getColumnIndex(HEIGHT);
        int galleryNameIndex = cursor.getColumnIndex(VIDEO_URL);

        while (cursor.moveToNext()) {
            int x = Integer.parseInt(cursor.getString(xIndex));
            int y = Integer.parseInt(cursor.getString(yIndex));
            int width = Integer.parseInt(cursor.getString(widthIndex));
            int height = Integer.parseInt(cursor.getString(heightIndex));
            // Boxes are stored as origin plus size and converted to corners: x 50, y 100, width
            // 200 and height 150 give Rect(50, 100, 250, 250). Each of the four text values must
            // parse as an integer, or parseInt throws.
            Rect rect = new Rect(x, y, x + width, y + height);
            String galleryName = cursor.getString(galleryNameIndex);
            PageGallery pageGallery = new PageGallery(rect, galleryName);

            pageGallerys.add(pageGallery);
        }
        cursor.close();
        return pageGallerys;
    }

    /**
     * Unlike the gallery query, this takes every in-paper photo row on the page, named single
     * images and galleries alike, and also fetches the caption, the name and the gallery column.
     */
    public List<PagePic> getPictureDimensionsForPage(int pageNo) {

        String dimensionsQuery = SELECT + X + COMMA + Y + COMMA + WIDTH + COMMA + HEIGHT + COMMA + PHOTO_CAPTION + COMMA + PHOTO_NAME + COMMA + VIDEO_URL
                + FROM + PHOTO_TABLE
                + WHERE + PHOTO_PAGE_NO + " ='" + String.valueOf(pageNo) + "' and " + PHOTO_IS_IN_PAPER + "='1'";

        return getPagePics(dimensionsQuery);
    }

    /**
     * Shared row mapper for photo queries. The query must select x, y, width, height, title,
     * singleImageName and video_url, because each index is looked up by name. The gallery column
     * value becomes the PagePic title, and the title column becomes its caption.
     */
    private List<PagePic> getPagePics(String query) {
        List<PagePic> pagePics = new ArrayList<PagePic>();
        Cursor cursor = mGalleryDatabase.rawQuery(query, null);
        int nameIndex = cursor.getColumnIndex(PHOTO_NAME);
        int galleryNameIndex = cursor.getColumnIndex(VIDEO_URL);
        int xIndex = cursor.getColumnIndex(X);
        int yIndex = cursor.getColumnIndex(Y);
        int widthIndex = cursor.getColumnIndex(WIDTH);
        int heightIndex = cursor.getColumnIndex(HEIGHT);
        int captionIndex = cursor.getColumnIndex(PHOTO_CAPTION);

        while (cursor.moveToNext()) {
            int x = Integer.parseInt(cursor.getString(xIndex));
            int y = Integer.parseInt(cursor.getString(yIndex));
            int width = Integer.parseInt(cursor.getString(widthIndex));
            int height = Integer.parseInt(cursor.getString(heightIndex));
            Rect rect = new Rect(x, y, x + width, y + height);

            String caption = cursor.getString(captionIndex);
            String name = cursor.getString(nameIndex);
            String gallery_name = cursor.getString(galleryNameIndex);

            PagePic pagePic = new PagePic(rect, name, gallery_name, caption);
            pagePics.add(pagePic);

        }
        cursor.close();
        return pagePics;
    }

    //从图集的数据库中获取图片的名字
    public void getPicturesForGallery(String gallery_name, List<String> pictureNames, List<String> captionNames) {
        // Results are appended to the caller's two lists in step, so entry i of one matches entry
        // i of the other; existing entries are kept, and a null list makes the call do nothing.
        if (pictureNames == null || captionNames == null)
            return;

        // Selects only rows with a non-empty singleImageName, i.e. the individual pictures that
        // belong to the named gallery.
        String picturesQuery = SELECT + PHOTO_NAME + COMMA + PHOTO_CAPTION
                + FROM + PHOTO_TABLE
                + WHERE + VIDEO_URL + "='" + escapeSql(gallery_name) + "' and (" + PHOTO_NAME + " is not NULL and " + PHOTO_NAME + "<>'')";

        Cursor cursor = mGalleryDatabase.rawQuery(picturesQuery, null);
        int nameIndex = cursor.getColumnIndex(PHOTO_NAME);
        int captionIndex = cursor.getColumnIndex(PHOTO_CAPTION);

        while (cursor.moveToNext()) {
            String name = cursor.getString(nameIndex);
            String caption = cursor.getString(captionIndex);
            // Names become full paths by prefixing mGalleryDir, which openDatabase sets.
            pictureNames.add(mGalleryDir + name);
            captionNames.add(caption);
        }
        cursor.close();
    }

    /**
     * Reads video boxes and URLs from the separate video database; page_number is matched against
     * pageNo unchanged, and boxes use the same origin-plus-size conversion as galleries.
     */
    public List<PageVideo> getVideoDimensionsForPage(int pageNo) {
        List<PageVideo> pageVideos = new ArrayList<PageVideo>();

        String dimensionsQuery = SELECT + X + COMMA + Y + COMMA + WIDTH + COMMA + HEIGHT + COMMA + VIDEO_URL
                + FROM + VIDEO_TABLE
                + WHERE + VIDEO_PAGE_NO + "='" + String.valueOf(pageNo) + "'";
        Cursor cursor = mVideoDatabase.rawQuery(dimensionsQuery, null);

        int xIndex = cursor.getColumnIndex(X);
        int yIndex = cursor.getColumnIndex(Y);
        int widthIndex = cursor.getColumnIndex(WIDTH);
        int heightIndex = cursor.getColumnIndex(HEIGHT);
        int targetIndex = cursor.getColumnIndex(VIDEO_URL);
        while (cursor.moveToNext()) {
            int x = Integer.parseInt(cursor.getString(xIndex));
            int y = Integer.parseInt(cursor.getString(yIndex));
            int width = Integer.parseInt(cursor.getString(widthIndex));
            int height = Integer.parseInt(cursor.getString(heightIndex));
            String target = cursor.getString(targetIndex);
            Rect rect = new Rect(x, y, x + width, y + height);
            PageVideo article = new PageVideo(rect, target);
            pageVideos.add(article);
        }

        cursor.close();
        return pageVideos;
    }

    /**
     * Runs an FTS3 MATCH over all columns of the table that openDatabase or
     * searchKeywordInAllDatabase built. escapeSql only doubles quotes, so FTS syntax in keyword,
     * such as OR, a trailing * or double-quoted phrases, keeps its query meaning. Returns an empty
     * list when nothing matches.
     */
    public List<ArticleArticle> searchKeywordFTS(String keyword) {
        String queryClause = String.format("select * from %s where %s MATCH '%s';",
                FTS_TABLE_NAME, FTS_TABLE_NAME, escapeSql(keyword));

        Cursor cursor = mDatabase.rawQuery(queryClause, null);

        List<ArticleArticle> retList = new ArrayList<ArticleArticle>();

        int col_idx_id = cursor.getColumnIndex(COL_ARTICALE_ID);
        int col_idx_headline1 = cursor.getColumnIndex(COL_HEADLINE1_NAME);
        int col_idx_headline2 = cursor.getColumnIndex(COL_HEADLINE2_NAME);
        int col_idx_by = cursor.getColumnIndex(COL_BY_NAME);
        int col_idx_content = cursor.getColumnIndex(COL_CONTENT_NAME);
        int col_idx_page_no = cursor.getColumnIndex(COL_PAGE_NO);
        int col_idx_contination = cursor.getColumnIndex(COL_CONTINUATION_TO);

        while (cursor.moveToNext()) {
            ArticleArticle data = new ArticleArticle();
            StringBuilder sb = new StringBuilder();
            data.setArticleId(cursor.getString(col_idx_id));
            data.setHeadline1(cursor.getString(col_idx_headline1));
            data.setHeadline2(cursor.getString(col_idx_headline2));
            data.setByline(cursor.getString(col_idx_by));
            data.setContent(cursor.getString(col_idx_content));
            // PAGE_NO is stored as text and parsed here, so a row with a null or non-numeric page
            // number makes Integer.parseInt throw.
            data.setPage_No(Integer.parseInt(cursor.getString(col_idx_page_no)));
            data.setContinuationId(cursor.getString(col_idx_contination));

            for (int i = 0; i < cursor.getColumnCount(); i++) {
                sb.append(cursor.getColumnName(i) + " : " + cursor.getString(i));
            }
            retList.add(data);
        }

        cursor.close();

        return retList;
    }

    /**
     * Returns the first ARTICLE_ARTICLE row for the id, or null if there is none; the id in the
     * result is the argument, not re-read from the row.
     */
    public ArticleArticle getArticleInfo(String articleId) {
        String articleQuery = SELECT + "*" + FROM + "ARTICLE_ARTICLE"
                + WHERE + "ARTICLE_ID='" + escapeSql(articleId) + "'";

        ArticleArticle data = null;
        Cursor cursor = mDatabase.rawQuery(articleQuery, null);
        if (cursor.moveToNext()) {
            data = new ArticleArticle();
            data.setHeadline1(cursor.getString(cursor.getColumnIndex("HEADLINE1")));
            data.setHeadline2(cursor.getString(cursor.getColumnIndex("HEADLINE2")));
            data.setByline(cursor.getString(cursor.getColumnIndex("BYLINE")));
            data.setContent(cursor.getString(cursor.getColumnIndex("CONTENT")));
            data.setContinuationId(cursor.getString(cursor.getColumnIndex("CONTINUATION_TO")));
            data.setPage_No(Integer.parseInt(cursor.getString(cursor.getColumnIndex("PAGE_NO"))));
            data.setArticleId(articleId);
        }

        cursor.close();

        return data;
    }

    /**
     * synchronized so that concurrent first calls on this instance build the list once. Later
     * calls return the same cached list object, so any change a caller makes to it is seen by
     * every caller until closeDatabase runs.
     */
    public synchronized List<OutlineInfo> getOutlineInfos() {
        if (mOutlineInfos == null) {
            mOutlineInfos = new ArrayList<OutlineInfo>();
            String tocQuery = SELECT + "*" + FROM + "TOC";
            // Reads every TOC row with no ORDER BY, so the list follows the order SQLite returns.
            Cursor cursor = mDatabase.rawQuery(tocQuery, null);

            int columnIdxOfName = cursor.getColumnIndex("SECTION_NAME");
            int columnIdxOfPageNum = cursor.getColumnIndex("SECTION_START_PAGE_NO");

            while (cursor.moveToNext()) {
                OutlineInfo outlineInfo = new OutlineInfo();
                // SECTION_START_PAGE_NO must parse as an integer; it is kept as stored, with no
                // conversion between the 0-based and 1-based page numbering that the other methods
                // use.
                outlineInfo.setmPageNum(Integer.parseInt(cursor.getString(columnIdxOfPageNum)));
                outlineInfo.setmName(cursor.getString(columnIdxOfName));
                mOutlineInfos.add(outlineInfo);
            }
            cursor.close();
        }
        return mOutlineInfos;
    }

    /**
     * True when mDatabase is open, reopening it from its own path if it was closed; false when
     * openDatabase has never set it. A reopened handle replaces mDatabase for later queries.
     */
    private boolean checkDBStatus() {
        boolean retVal = false;

        if (mDatabase != null) {
            if (!mDatabase.isOpen()) {
                mDatabase = SQLiteDatabase.openOrCreateDatabase(mDatabase.getPath(), null);

                if (mDatabase != null && mDatabase.isOpen()) {
                    retVal = true;
                }
            } else
                retVal = true;
        }

        return retVal;
    }

    public String getGalleryDir() {
        return mGalleryDir;
    }

    /**
     * Headline region of an article, with getType returning 1. The type values used across these
     * classes, 1, 2, 4, 8, 16 and 32, are distinct powers of two.
     */
    public class PageArticle implements PageLink {
        String mArticleId;
        Rect mRect;

        public PageArticle(String articleId, Rect rect) {
            mArticleId = articleId;
            mRect = rect;
        }

        /**
         * Leaves the id and rect null; getArticleDimensions returns such an object when no row
         * matches.
         */
        public PageArticle() {
        }

        public String getArticleId() {
            return mArticleId;
        }

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public Rect getRect() {
            return mRect;
        }
    }

    /**
     * Web link region on a page with its TARGET string; type 2. PageVideo extends it.
     */
    public class PageUrl implements PageLink {
        Rect mRect;
        String mTarget;

        public PageUrl(Rect rect, String target) {
            mRect = rect;
            mTarget = target;
        }

        public PageUrl() {
        }

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public Rect getRect() {
            return mRect;
        }

        public String getTarget() {
            return mTarget;
        }
    }

    /**
     * Region pointing to the article that continues the current one, with CONTINUATION_TO as its
     * id; type 4.
     */
    public class PageContinuation implements PageLink {
        String mArticleId;
        Rect mRect;

        public PageContinuation(String articleId, Rect rect) {
            mArticleId = articleId;
            mRect = rect;
        }

        public PageContinuation() {
        }

        public String getArticleId() {
            return mArticleId;
        }

        @Override
        public int getType() {
            return 4;
        }

        @Override
        public Rect getRect() {
            return mRect;
        }
    }

    /**
     * Reuses PageUrl's rect and target but reports type 16, so code that dispatches on getType can
     * tell it apart from a plain link.
     */
    public class PageVideo extends PageUrl {

        public PageVideo(Rect rect, String target) {
            super(rect, target);
        }

        @Override
        public int getType() {
            return 16;
        }
    }

    /**
     * Gallery region on a page. The title is the video_url value from the photos table; passing it
     * to getPicturesForGallery matches the same column and lists the gallery's pictures.
     */
    public class PageGallery implements PageLink {
        Rect mRect;
        String mTitle;

        public PageGallery(Rect rect, String title) {
            mRect = rect;
            mTitle = title;
        }

        @Override
        public int getType() {
            return 8;
        }

        @Override
        public Rect getRect() {
            return mRect;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * Photo region built by getPagePics: name is singleImageName, title is the gallery column and
     * caption is the photo's title column; type 32.
     */
    public class PagePic implements PageLink {
        Rect mRect;
        String mName;
        private String mTitle;
        private String mCaption;

        public PagePic(Rect rect, String name, String title, String caption) {
            mRect = rect;
            mName = name;
            mTitle = title;
            mCaption = caption;
        }

        @Override
        public int getType() {
            return 32;
        }

        @Override
        public Rect getRect() {
            return mRect;
        }

        public String getName() {
            return mName;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getCaption() {
            return mCaption;
        }
    }

    /**
     * One TOC section with its start page, as stored in SECTION_START_PAGE_NO, and its name;
     * getInfo joins them with a space, e.g. page 3 and name Sports give "3 Sports".
     */
    public class OutlineInfo {
        int mPageNum = 0;
        String mName = null;
        String mInfo = null;

        public int getPageNum() {
            return mPageNum;
        }

        public void setmPageNum(int pageNum) {
            mPageNum = pageNum;
        }

        public String getmName() {
            return mName;
        }

        public void setmName(String name) {
            mName = name;
        }

        public String getInfo() {
            return mPageNum + " " + mName;
        }
    }

    /**
     * SQLiteOpenHelper for a word table and an FTS3 table with the same five columns. onCreate
     * builds both, and any version change drops and recreates them, so stored rows are lost on
     * upgrade.
     */
    public class DatabaseOpenHelper extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = 1;
        public static final String TABLE_WORDS = "WORDS";

        public static final String TABLE_WORDS_FTS = "WORDS_FTS";
        public static final String COL_ID = "_id";
        public static final String COL_KEY_LABEL = "LABEL";
        public static final String COL_KEY_DESCRIPTION = "DESCRIPTION";
        public static final String COL_KEY_LANGUAGE = "LANGUAGE";
        public static final String COL_KEY_LINKED_TERM = "LINKED_TERM";
        public static final String COL_KEY_TERM = "TERM";
        public static final String COL_TERM_ID = "WORD_ID";

        public static final String COL_ICON_ID = "ICON_ID";

        public static final String COL_KEY_NAME = "NAME";
        public static final String COL_KEY_CODE = "CODE";


        public static final String COL_ACC_TIME = "ACC_TIME";
        public static final String COL_ACC_DATE = "ACC_DATE";


        public DatabaseOpenHelper(Context context) {
            super(context, "", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            executeDDL(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            dropIfExists(db);
            onCreate(db);
        }

        private void dropIfExists(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORDS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORDS_FTS);
        }

        private void executeDDL(SQLiteDatabase db) {
            Log.d("Database", "Updating dictionary db ...");

            // _id is an autoincrement key; TERM and LANGUAGE get the indexes created below for
            // lookups by those columns.
            db.execSQL("CREATE TABLE " + TABLE_WORDS + "(" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_KEY_LABEL + " VARCHAR(128), " +
                    COL_KEY_DESCRIPTION + " TEXT, " +
                    COL_KEY_LANGUAGE + " INTEGER, " +
                    COL_KEY_TERM + " INTEGER " +
                    ");");

            db.execSQL("CREATE INDEX IF NOT EXISTS IDX_WORDS_TERM ON WORDS (TERM)");
            db.execSQL("CREATE INDEX IF NOT EXISTS IDX_WORDS_LANGUAGE ON WORDS (LANGUAGE)");

            // Full-text table with the WORDS columns; no rows are copied into it here, so it
            // starts empty after creation.
            db.execSQL("CREATE VIRTUAL TABLE " + TABLE_WORDS_FTS + " USING" +
                    " fts3(" + COL_ID + ", " +
                    COL_KEY_LABEL + ", " +
                    COL_KEY_DESCRIPTION + " , " +
                    COL_KEY_LANGUAGE + ", " +
                    COL_KEY_TERM +
                    " );");

        }

    }
}
