/*
 * Shows one downloaded newspaper edition as a PDF through MuPDFCore and a PDFReaderView, with a
 * toolbar for the page range, full-text search, sections, page thumbnails and clippings. onCreate
 * derives every path from the FILE_KEY extra, opens the PDF, then the edition database, then
 * builds the viewer and the popup windows that read from both. Portrait shows one page per view
 * and landscape two, so database page numbers and viewer indexes are converted by getViewerPageNum
 * and getDBPageNum. Clippings are cropped screenshots kept as a list in a file, and a bound
 * DownloadService receives the reading position and, for an unreadable PDF, a delete request.
 */
package com.dorvinor.newspaper.activity;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.flurry.android.FlurryAgent;
import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.adapter.NewsPageAdapter;
import com.dorvinor.newspaper.adapter.SearchEditionListAdapter;
import com.dorvinor.newspaper.model.ArticleArticle;
import com.dorvinor.newspaper.model.ClippingItem;
import com.dorvinor.newspaper.model.EditionStateKeeper;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.SearchTask;
import com.dorvinor.newspaper.model.SearchTaskResult;
import com.dorvinor.newspaper.receiver.ExitReceiver;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.util.DatabaseHelper;
import com.dorvinor.newspaper.util.FileManager;
import com.dorvinor.newspaper.util.LOG;
import com.dorvinor.newspaper.util.LocalPersistence;
import com.dorvinor.newspaper.view.PDFReaderView;
import com.dorvinor.newspaper.view.PageView;
import com.dorvinor.newspaper.view.SearchListDecor;
import com.dorvinor.newspaper.view.SearchResultDialog;
import com.dorvinor.util.cropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainPDFActivity extends FragmentActivity {

	/**
	 * Extra keys read from the launching Intent. FILE_KEY names the edition folder and file
	 * prefix, NEWSFEED_ID the entry in DownloadService's feed lists, DATEINFO the text shown in
	 * the toolbar, and PAGENUM a 1-based database page to open.
	 */
	public static final String FILE_KEY = "file_key";

	public static final String CORE_PATH_KEY = "core_file_path";

	public static final String DATABASE_PATH_KEY = "database_path";

	public static final String PNG_PATH_KEY = "png_path";

	public static final String MAIN_DIR_KEY = "main_dir_path";

	/**
	 * Not read as an extra here: saveScreenShot uses it as the name of the subfolder under
	 * mMainPath that holds the screenshots given to the crop screen.
	 */
	public static final String CLIPPING_PATH = "clip_dir";

	public static final String DATEINFO = "date_info";

	private static final String TAG = "MainPDFActivity";

	public static final String PAGENUM = "page_num";

	public static final String ARTICLEID = "article_id";

	public static final String NEWSFEED_ID = "newsfeed_id";

	/**
	 * Bundle keys written in onSaveInstanceState. onCreate reads them back and compares the saved
	 * orientation with the new one to convert the saved view number.
	 */
	private static final String CURRENT_PAGE_NUM = "current_page_num";
	private static final String ORIENTATION_VAL = "orientation_val";
	private static final String NEED_START_CROP_IMAGE = "need_start_crop_image";

	private static final int CLIPPING_TEXT_LENGTH = 200;
	/**
	 * Fractions of the display size for the popup windows: the section list takes half the width,
	 * the thumbnail grid 0.6 of the height and 0.9 (portrait) or 0.56 (landscape) of the width,
	 * the clipping list 0.6 or 0.35 of the width. On a 1080 px wide portrait display the thumbnail
	 * window is 972 px wide.
	 */
	private static final float LIST_SECTION_WIDTH_RATIO = 0.5f;
	private static final float LIST_THUMBNAIL_HEIGHT_RATIO = 0.6f;
	private static final float LIST_THUMBNAIL_WIDTH_RATIO_PORT = 0.9f;
	private static final float LIST_THUMBNAIL_WIDTH_RATIO_LAND = 0.56f;
	private static final float LIST_CLIP_PORTRAIT_WIDTH_RATIO = 0.6f;
	private static final float LIST_CLIP_LAND_WIDTH_RATIO = 0.35f;
	protected static final int LIST_OFFSET_Y = 10;

	/**
	 * Set in onCreate and cleared in onDestroy. Listeners, the search list adapter and the
	 * SearchTask instances reach the activity through it, so it is null only before onCreate or
	 * after onDestroy.
	 */
	public static MainPDFActivity mInstance = null;

	public static MainPDFActivity getInstance() {
		return mInstance;
	}

	/**
	 * Shared helper opened on this edition's database by initalizeDatabase and closed in
	 * onDestroy. It stays null when the PDF could not be opened, because the whole database and UI
	 * setup is skipped then.
	 */
	private DatabaseHelper mDBHelper;

	/**
	 * Null when initializeCore failed. mDocView is created only when the core exists, so the
	 * viewer, adapter and toolbar listeners all depend on a non-null core.
	 */
	private MuPDFCore mCore;
	private PDFReaderView mDocView;

	/**
	 * Viewer index plus one, set by setPageRange, not a page number in landscape. Landscape index
	 * 2 shows pages 4 and 5 but stores 3; getDBPageNum and saveCurrentPageNum turn it back into a
	 * page.
	 */
	private int mCurrentPageNum = 1;
	private String mDateInfo = null;

	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * Read once in onCreate; every page conversion, label and popup size in this class uses this
	 * value, not the current configuration.
	 */
	private int mOrientation;
	/**
	 * Vertical offset passed to showAsDropDown for every toolbar popup: 6 in landscape, 15 in
	 * portrait, set in onCreate.
	 */
	private int mToolBarOffset = 0;

	/* Information about Newsfeed Obj */
	private String mNewFeedId = null;
	/**
	 * Derived in onCreate from mFileKey: mMainPath is the archive directory plus the key and a
	 * slash, and the PDF, SQLite file, PNG folder, gallery folder and clipping info file all lie
	 * under it.
	 */
	private String mFileKey;
	private String mMainPath;
	private String mCorePath;
	private String mCoreName;
	private String mDatabasePath;
	private String mPngPath;
	private String mGalleryPath;
	private String mClippingInfoName;
	private String mThumbnailFolderName;
	/**
	 * Page count of the PDF, taken from the core before the database is opened; setPageRange
	 * clamps against it.
	 */
	private int mNumOfPages;
	private String mFileSize;

	private String dateInfo;

	public String getDateInfo() {
		return mDateInfo;
	}

	private Point mParentSize;

	/**
	 * Toggled only by showOrHideNavMenu, which flips the toolbar between GONE and VISIBLE and then
	 * inverts this flag.
	 */
	private boolean mIsNavShowed = false;
	private LinearLayout mNav_menu_layout = null;
	private TextView mPageRangeTV = null;
	private TextView mDateInfoTV;
	private EditText mSearchFieldET = null;
	private ImageView mToHomeView = null;
	private ImageView mThumbnailView = null;
	private ImageView mOutlineView = null;
	private LinearLayout mClippingView = null;

	private NewsPageAdapter mAdapter = null;

	/**
	 * Set by handleNewIntent when another edition is requested. onDestroy starts it after this
	 * edition's core, database, service and receiver are released.
	 */
	private Intent mNewTaskIntent = null;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; saveCurrentPageNum does
	 * nothing while it is null.
	 */
	private DownloadService mService = null;

	/**
	 * Registered for the exit action in onResume. mIsListenerRegistered keeps it to one
	 * registration per instance however often onResume runs, and lets onDestroy unregister only
	 * what was registered.
	 */
	private ExitReceiver mListener = null;

	private boolean mBound = false;
	/**
	 * Set in onCreate when the PDF failed to open. It is acted upon in onServiceConnected, since
	 * the delete request needs the bound service.
	 */
	private boolean mIsPDFInvalid = false;
	private boolean mIsListenerRegistered = false;
	/**
	 * True when the crop screen returned because of a rotation. It is saved across recreation, and
	 * the next global layout calls startCropActivity again until a crop succeeds.
	 */
	private boolean mIsCropImageNeeded = false;

	private ClippingListAdapter mClippingListAdapter = null;
	/**
	 * Null until the clipping window is opened or a crop result arrives. After that it is the list
	 * that the send button, the item click, the delete button and the file write all use.
	 */
	private List<ClippingItem> mClippingList;

	// Search Function
	private SearchListDecor mListDecor;
	private View mSearchView;
	private List<Rect> mHeadlineRectList;
	private String searchText;

	/** Whether this activity is in the foreground */
	private boolean mIsTop = false;

	public boolean isNavShowed() {
		return mIsNavShowed;
	}

	/**
	 * Order matters: the paths come before initializeCore, the core before the database (which
	 * needs its page count), and both before initializeUI, whose adapter takes them. If the PDF
	 * cannot be opened, only binding and receiver creation happen, and onServiceConnected later
	 * finishes the activity.
	 */
	@Override
	@TargetApi(9)
	public void onCreate(Bundle savedInstanceState) {
		this.mOrientation = getResources().getConfiguration().orientation;
		Log.d("ORIT:", Integer.toString(mOrientation));
		// The orientation is pinned to the current one at start-up. mReleaseOrientationLock frees it
		// to follow the sensor after 2000 ms.
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		new Handler().postDelayed(mReleaseOrientationLock, 2000);
		mInstance = this;
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView; Android throws once content has been
		// added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main);

		// Bind to service
		Intent intent = new Intent(getString(R.string.action_download_service));
		// The connection callback arrives asynchronously, so mService is still null for the rest
		// of onCreate.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		// Create the receiver of Exit action
		mListener = new ExitReceiver();
		mListener.setActivity(this);

		// receive the data from outside
		Bundle extras = getIntent().getExtras();
		mFileKey = extras.getString(MainPDFActivity.FILE_KEY);
		mNewFeedId = extras.getString(NEWSFEED_ID);
		mDateInfo = extras.getString(DATEINFO);
		// A missing PAGENUM gives 1, which the jump below treats as no jump.
		int jumpToPageNum = extras.getInt(PAGENUM, 1);

		// Generate the String of different path
		mMainPath = FileManager.getArchiveDir() + mFileKey + "/";
		mCoreName = mFileKey + CONFIG.PDF_NAME;
		mCorePath = mMainPath + mCoreName;
		mDatabasePath = mMainPath + mFileKey + CONFIG.SQLITE_NAME;
		mPngPath = mMainPath + CONFIG.PNG_FOLDER_NAME;
		mGalleryPath = mMainPath + CONFIG.GALLERY_FOLDER_NAME;
		mClippingInfoName = mMainPath + CONFIG.CLIPPING_INFO_FILE;

		// Initialize the Folder about the thumbnails
		setThumbnailFolder(mPngPath);

		// Ascertain the size of the display
		Display display = getWindowManager().getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();
		mParentSize = new Point(mWidth, mHeight);

		// Generate the MuPDFCore based on the core PDF file
		mCore = initializeCore(mCorePath, mParentSize);

		if (mCore == null) {
			mIsPDFInvalid = true;
		} else {
			// Open the database
			mDBHelper = DatabaseHelper.getInstance();
			initalizeDatabase();

			// Landscape puts two pages in each view, portrait one; the toolbar offset follows the
			// layout of each orientation.
			if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				mCore.setDisplayPages(2);
				mToolBarOffset = 6;
			} else {
				mCore.setDisplayPages(1);
				mToolBarOffset = 15;
			}
			// Restoring configures of the Application
			if (savedInstanceState != null) {
				int old_orientation = savedInstanceState.getInt(ORIENTATION_VAL, mOrientation);
				int old_page_num = savedInstanceState.getInt(CURRENT_PAGE_NUM, mCurrentPageNum);

				mIsCropImageNeeded = savedInstanceState.getBoolean(NEED_START_CROP_IMAGE, false);

				// The saved number is converted when the orientation changed. Landscape view 3
				// (pages 4 and 5) becomes (3 - 1) * 2 = 4 in portrait, index 3, page 4; portrait
				// page 4 or 5 becomes 4 / 2 + 1 = 3 in landscape, index 2, the spread of pages 4
				// and 5.
				if (old_orientation != mOrientation) {
					if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
						mCurrentPageNum = (old_page_num - 1) * 2;
					} else {
						mCurrentPageNum = (old_page_num / 2) + 1;
					}
				} else {
					mCurrentPageNum = old_page_num;
				}
			}

			initializeUI();

			mNav_menu_layout = (LinearLayout) findViewById(R.id.nav_menu);
			mPageRangeTV = (TextView) findViewById(R.id.tv_page_range);
			mDateInfoTV = (TextView) findViewById(R.id.tv_date_info);
			mSearchFieldET = (EditText) findViewById(R.id.et_search_field);
			mToHomeView = (ImageView) findViewById(R.id.btn_to_home);
			mThumbnailView = (ImageView) findViewById(R.id.btn_show_thumbnail);
			mOutlineView = (ImageView) findViewById(R.id.btn_show_outline);
			mClippingView = (LinearLayout) findViewById(R.id.btn_to_clippings);
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Keeps the keyboard from opening for the search field when the page first appears.
			inputMethodManager.hideSoftInputFromWindow(mSearchFieldET.getWindowToken(), 0);

			addKeyListeners();

			// Jump to specify page
			int docViewPage;
			// A restored state wins over PAGENUM, so a rotation keeps the reader's position. On a
			// fresh start without a jump, mCurrentPageNum is still 1 and the viewer opens at index
			// 0; in landscape PAGENUM 7 gives index 3, the spread of pages 6 and 7.
			if (jumpToPageNum > 1 && savedInstanceState == null) {
				docViewPage = getViewerPageNum(jumpToPageNum);
			} else {
				docViewPage = mCurrentPageNum - 1;
			}
			mDocView.setDisplayedViewIndex(docViewPage);
			// Sets mCurrentPageNum and the label for the first view shown.
			setPageRange(docViewPage);

			mDateInfoTV.setText(mDateInfo);

			getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_app_key));
	}

	protected void onPause() {
		super.onPause();
		// startCropActivity checks this flag, so a crop is started only while the activity is in
		// the foreground.
		mIsTop = false;
	};

	public void onRendered() {
		LOG.e(TAG, "MainPDFRendered");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsTop = true;

		if (!mIsListenerRegistered) {
			registerReceiver(mListener, new IntentFilter(getString(R.string.action_exit_app)));
			mIsListenerRegistered = true;
		}
	}

	protected void onStop() {
		super.onStop();

		if (mListDecor != null) {
			mListDecor.closeFloatView();
		}
		FlurryAgent.onEndSession(this);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mCore != null) {
			mCore.onDestroy();
		}
		// The service is unbound only if the connection was made, since mService is set only by
		// onServiceConnected.
		if (mDBHelper != null)
			mDBHelper.closeDatabase();

		if (mService != null) {
			unbindService(mConnection);
			mBound = false;
		}

		if (mIsListenerRegistered) {
			unregisterReceiver(mListener);
			mIsListenerRegistered = false;
		}


		// Writes the static article text sizes and zoom from CONFIG to the preferences on every
		// teardown.
		saveArticleConfig();
		mInstance = null;

		// The other edition's Intent is started last, after this instance has released its
		// resources; the slide animation needs API 16.
		if (mNewTaskIntent != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				ActivityOptions activityOptions = ActivityOptions.makeCustomAnimation(this, R.animator.push_right_in,
						R.animator.push_left_out);
				startActivity(mNewTaskIntent, activityOptions.toBundle());
			} else {
				startActivity(mNewTaskIntent);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The page goes to the DownloadService feed object before this activity finishes, so the
		// home screen can find the last position.
		saveCurrentPageNum();
		Intent intent = new Intent(CONFIG.HOME_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			if (MainPDFActivity.getInstance() != null) {
				ActivityOptions activityOptions = ActivityOptions.makeCustomAnimation(MainPDFActivity.getInstance(),
						R.animator.push_left_in, R.animator.push_right_out);

				startActivity(intent, activityOptions.toBundle());
			} else {
				startActivity(intent);
			}
		} else {
			startActivity(intent);
		}

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the crop started by startCropActivity. On success the result's action
		// holds the cropped image path and "crop-rect" the chosen rectangle in the screenshot's
		// coordinates.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				String croppedImgUri = data.getAction();
				Rect cropRect = data.getParcelableExtra("crop-rect");
				PageView pageView = (PageView) mDocView.getDisplayedView();

				// The article whose area holds the rectangle supplies the id, headline, text and
				// page of the clipping.
				ArticleArticle article = pageView.getArticleIdByRect(cropRect);

				ClippingItem newClipping = new ClippingItem();
				newClipping.setUriPath(croppedImgUri);

				if (article != null) {
					newClipping.setArticleID(article.getArticleId());
					newClipping.setTitleString(article.getHeadline1());
					newClipping.setContentString(article.getContent());
					newClipping.setPageNum(article.getPage_No());
				} else {
					// No article lies under the crop, so the page is derived from the current
					// view: its page, or the left page of a spread. In a spread, a crop whose
					// centre lies right of half the stored page width is given the right page, so
					// 4 becomes 5.
					int pageNum = getDBPageNum(mCurrentPageNum);
					
					// getPageDimensions takes a zero-based page index, hence pageNum - 1; the
					// right-page test runs only when the view shows more than one page.
					PointF pageDimension = mDBHelper.getPageDimensions(pageNum - 1);
					
					if(pageDimension != null && pageView.getPages().length > 1) {
						float centerX = cropRect.centerX();
						if(centerX > (pageDimension.x / 2)) {
							pageNum = pageNum + 1;
						}
					}

					newClipping.setPageNum(pageNum);
				}

				// Unless the clipping window has loaded it, the list is first read from disk, also
				// after a restart, so the write below keeps the earlier clippings.
				if (mClippingList == null) {
					mClippingList = loadClippingItems();
				}

				mClippingList.add(newClipping);

				// Cleared so that a later layout pass does not start the crop again.
				mIsCropImageNeeded = false;

				// The whole list is rewritten, so the file always holds every clipping, old and
				// new.
				LocalPersistence.writeObjectToFile(null, mClippingList, mClippingInfoName);
			} else if (resultCode == CONFIG.RESULT_ORIENTATION_CHANGED) {
				// The crop has to be started again later
				mIsCropImageNeeded = true;
			}
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putInt(CURRENT_PAGE_NUM, mCurrentPageNum);
		outState.putInt(ORIENTATION_VAL, mOrientation);
		outState.putBoolean(NEED_START_CROP_IMAGE, mIsCropImageNeeded);

		// Saved with the instance state, after the page, orientation and crop flag.
		EditionStateKeeper.getInstance(this).saveArticleToPersist();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleNewIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The same file key keeps this instance and jumps within it; another key stores the Intent and
	 * finishes, so onDestroy opens that edition. In portrait page 5 goes to index 4; without
	 * PAGENUM getInt gives 0 and the current view is shown again.
	 */
	public void handleNewIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		String fileKey = extras.getString(MainPDFActivity.FILE_KEY);

		if (fileKey.compareTo(mFileKey) != 0) {
			mNewTaskIntent = intent;
			finish();
		} else {
			int jumpToPageNum = extras.getInt(MainPDFActivity.PAGENUM);
			String articleID = extras.getString(MainPDFActivity.ARTICLEID);

			int docViewPage;
			if (jumpToPageNum > 1) {
				docViewPage = getViewerPageNum(jumpToPageNum);
			} else {
				docViewPage = mCurrentPageNum - 1;
			}
			mDocView.setDisplayedViewIndex(docViewPage);
			setPageRange(docViewPage);
			mNewTaskIntent = null;
		}
	}

	/**
	 * Flips the toolbar between hidden and shown and records the new state for isNavShowed.
	 */
	public void showOrHideNavMenu() {
		if (mIsNavShowed) {
			mNav_menu_layout.setVisibility(View.GONE);
		} else {
			mNav_menu_layout.setVisibility(View.VISIBLE);
		}
		mIsNavShowed = !mIsNavShowed;
	}

	/**
	 * The cast to DownloadService.LocalBinder ties this activity to a service running in its own
	 * process.
	 */
	ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;

			// An unreadable PDF is reported here rather than in onCreate, because the delete
			// request needs the service. finish only schedules the teardown, so requestChange
			// still runs and removes the feed entry so it can be downloaded again.
			if (mIsPDFInvalid) {

				LOG.d(TAG, "The name of NewsFeed is : %s, the Main Path is : %s, "
						+ "Core Path is : %s, Data Path is : %s, Png Path is : %s", mFileKey, mMainPath,
						mCorePath, mDatabasePath, mPngPath);

				Toast.makeText(mInstance, "The file doesn't exist. Please re-download it.", Toast.LENGTH_LONG).show();
				finish();

				mService.requestChange(mNewFeedId, DownloadService.RequestEvent.delete);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
			mService = null;
		}
	};

	/**
	 * Any exception from opening the file or counting its pages gives null, which onCreate treats
	 * as an invalid PDF; countPages is called so that a file that opens but cannot be read also
	 * fails here.
	 */
	private MuPDFCore initializeCore(String filePath, Point parentSize) {
		MuPDFCore core = null;
		try {
			core = new MuPDFCore(filePath);
			core.countPages();
		} catch (Exception e) {
			e.printStackTrace();
			core = null;
		}
		return core;
	}

	private void initializeUI() {
		// Each move to a new view updates mCurrentPageNum and the label before the viewer's own
		// handling; the core check keeps it quiet when no PDF is loaded.
		mDocView = new PDFReaderView(this) {
			@Override
			protected void onTapMainDocArea() {
			}

			@Override
			protected void onDocMotion() {
			}

			@Override
			protected void onMoveToChild(int i) {
				if (mCore == null)
					return;

				setPageRange(i);
				super.onMoveToChild(i);
			}
		};

		// The adapter takes the core and database helper, so both have to be set before this
		// method runs.
		mAdapter = new NewsPageAdapter(this, mCore, mDBHelper);

		mDocView.setAdapter(mAdapter);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.page_container);
		layout.addView(mDocView);
		layout.requestFocus();

		// The listener stays registered and runs on every layout pass; operationAfterLayout acts
		// only while mIsCropImageNeeded is true.
		mDocView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				operationAfterLayout();
			}
		});
	}

	private void operationAfterLayout() {
		if (mIsCropImageNeeded) {
			startCropActivity();
		}
	}

	private void initalizeDatabase() {
		// The page count comes from the core and is passed to the database helper together with
		// the paths.
		mNumOfPages = mCore.countPages();
		mDBHelper.openDatabase(mDatabasePath, mMainPath, mFileSize, mNumOfPages);
	}

	/**
	 * Takes a viewer index. Indexes 0 to mNumOfPages give index plus one, larger values
	 * mNumOfPages, negative values 1. In landscape with 10 pages, index 2 shows "4 - 5 / 10",
	 * index 5 shows "10 / 10" because 5 * 2 equals the count, and index 0 keeps "1". Portrait
	 * index 3 shows "4 / 10".
	 */
	public void setPageRange(int currentNum) {
		if (currentNum <= mNumOfPages && currentNum >= 0) {
			mCurrentPageNum = currentNum + 1;
		} else if (currentNum > mNumOfPages) {
			mCurrentPageNum = mNumOfPages;
		} else if (currentNum < 0) {
			mCurrentPageNum = 1;
		}

		String displayPageNum = String.valueOf(mCurrentPageNum);
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (currentNum * 2 == mNumOfPages) {
				displayPageNum = String.valueOf(mNumOfPages);
			} else if(currentNum != 0){
				displayPageNum = currentNum * 2 + " - " + (currentNum * 2 + 1);
			}
		}

		String pageRangeString = displayPageNum + " / " + mNumOfPages;

		if (mPageRangeTV != null) {
			mPageRangeTV.setText(pageRangeString);
		}
	}

	public void setThumbnailFolder(String folderName) {
		mThumbnailFolderName = folderName;
	}

	/**
	 * The home button, clipping and thumbnail windows are always set up; search and sections
	 * depend on CONFIG flags and otherwise hide their controls.
	 */
	private void addKeyListeners() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 初始化回到首页按钮功能
		if (mToHomeView != null) {
			mToHomeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The page is saved first, while mService and mCurrentPageNum still belong to
					// this edition.
					saveCurrentPageNum();

					mToHomeView.startAnimation(((MainApplicatoin) getApplicationContext()).getNormalClickAnim());

					Intent intent = new Intent(CONFIG.HOME_ACTION);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						ActivityOptions activityOptions = ActivityOptions.makeCustomAnimation(
								MainPDFActivity.getInstance(), R.animator.push_left_in, R.animator.push_right_out);
						// On API 16 and later the home screen is started with request code 2 and a
						// slide animation; the activity finishes right after in both branches.
						startActivityForResult(intent, 2, activityOptions.toBundle());
					} else {
						startActivity(intent);
					}
					finish();
				}
			});
		}

		if (CONFIG.IS_SEARCH_AVAILABLE) {
			addListenerForSearch(inflater);
		} else {
			// Disable the function of search.
			FrameLayout searchFrame = (FrameLayout) findViewById(R.id.frame_search_field);
			searchFrame.setVisibility(View.GONE);
		}

		if (CONFIG.IS_SECTION_AVAILABLE) {
			addListenerForSection(inflater);
		} else {
			// Disable the button of section.
			mOutlineView.setVisibility(View.GONE);
		}

		addListenerForClipping(inflater);
		addListenerForThumbnail(inflater);
	}

	private void addListenerForSearch(final LayoutInflater inflater) {
		// 初始化搜索按钮的监听器以及搜索后的功能
		if (mSearchFieldET != null) {
			// The result layout is inflated once and reused by every search.
			mSearchView = inflater.inflate(R.layout.window_search_result, null);
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			mSearchFieldET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Focusing the field clears the hint and closes any result list still shown.
					if (hasFocus) {
						mSearchFieldET.setHint("");
						if (mListDecor != null && mListDecor.isIsShowing()) {
							mListDecor.closeFloatView();
						}
					}
				}
			});

			mSearchFieldET.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					boolean isConsumed = false;

					// Only key-down events are handled, so the matching key-up is not consumed
					// here.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {

						// Back is consumed only while the result list is shown, so otherwise the
						// normal back handling runs.
						if (KeyEvent.KEYCODE_BACK == keyCode) {
							if (mListDecor != null) {
								if (mListDecor.isIsShowing()) {
									mListDecor.closeFloatView();
									isConsumed = true;
								}
							}
						} else if (keyCode == KeyEvent.KEYCODE_ENTER) {

							imm.hideSoftInputFromWindow(mSearchFieldET.getWindowToken(), 0);

							searchText = mSearchFieldET.getText().toString();

							// Each Enter runs a new full-text search and sets a new item listener
							// that holds this search's result list.
							final List<ArticleArticle> articles = mDBHelper.searchKeywordFTS(searchText);
							SearchEditionListAdapter resultListAdapter = new SearchEditionListAdapter(
									getApplicationContext(), articles, mInstance);

							// Construct the Searched list of Articles.
							mListDecor = SearchListDecor.getInstance();
							mListDecor.setListDecor(getWindowManager(), mSearchView, getApplication());

							mListDecor.addFuncForList(resultListAdapter, searchText);
							mListDecor.getListView().requestFocus();
							mListDecor.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

								// Set the onclick listener for searched list.
								@Override
								public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
									view.setSelected(true);
									if (articles != null) {
										ArticleArticle article = articles.get(position);

										// In landscape the article opens at once in a dialog while
										// the viewer jumps and zooms to its headline. In portrait
										// a SearchTask runs on the article's page first, stores
										// its result through SearchTaskResult.set, and the jump
										// and zoom happen in onPostExecute.
										if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
											SearchResultDialog articleDialog = SearchResultDialog.getInstance();
											articleDialog.setHighLightWord(searchText);
											articleDialog.setData(article);
											FragmentManager fm = getInstance().getSupportFragmentManager();
											articleDialog.show(fm, "");
											int pageNum = getViewerPageNum(article.getPage_No());

											mDocView.setDisplayedViewIndex(pageNum);

											mDocView.zoomWithTitleRect(mDBHelper.getArticleDimensions(
													article.getArticleId()).getRect());
										} else {

											final int pageNum = getViewerPageNum(article.getPage_No());
											final ArticleArticle selectedArticle = article;

											SearchTask searchTask = new SearchTask(mCore, mInstance, searchText) {

												@Override
												protected void onTextFound(final SearchTaskResult result) {
													SearchTaskResult.set(result);
												}

												@Override
												protected void onTextNotFound(final int i) {
												}

												@Override
												protected void onPostExecute(
														SearchTaskResult searchTaskResult) {
													super.onPostExecute(searchTaskResult);
													mDocView.setDisplayedViewIndex(pageNum);

													mDocView.zoomWithTitleRect(mDBHelper.getArticleDimensions(
															selectedArticle.getArticleId()).getRect());
												}
											};
											searchTask.execute(pageNum);
										}
									}
								}
							});
							// Enter is consumed whether or not any article matched.
							isConsumed = true;
						}

					}
					return isConsumed;
				}

			});

		}
	}

	/**
	 * Uses the last searchText for highlighting. Landscape also shows the dialog, kept across
	 * recreation by setRetainInstance; both orientations run a SearchTask on the page and jump and
	 * zoom when it ends.
	 */
	public void finishSearch(List<ArticleArticle> articles, int position) {
		final ArticleArticle article = articles.get(position);

		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			SearchResultDialog articleDialog = SearchResultDialog.getInstance();
			articleDialog.setHighLightWord(searchText);
			articleDialog.setData(article);
			FragmentManager fm = getInstance().getSupportFragmentManager();
			articleDialog.show(fm, "");
			articleDialog.setRetainInstance(true);
		}

		final int pageNum = getViewerPageNum(article.getPage_No());
		final ArticleArticle selectedArticle = article;

		SearchTask searchTask = new SearchTask(mCore, mInstance, searchText) {

			@Override
			protected void onTextFound(SearchTaskResult result) {
				SearchTaskResult.set(result);
			}

			@Override
			protected void onTextNotFound(int i) {
			}

			@Override
			protected void onPostExecute(SearchTaskResult searchTaskResult) {
				super.onPostExecute(searchTaskResult);
				mDocView.setDisplayedViewIndex(pageNum);

				mDocView.zoomWithTitleRect(mDBHelper.getArticleDimensions(selectedArticle.getArticleId()).getRect());
			}
		};
		searchTask.execute(pageNum);
	}

	/**
	 * The popup is as wide as a fraction of the display and as tall as its content, since 0
	 * becomes WRAP_CONTENT in generateListWindow.
	 */
	private void addListenerForClipping(final LayoutInflater inflater) {
		// 初始化剪报按钮监听器以及剪报功能函数
		if (mClippingView != null) {
			View clippingView = inflater.inflate(R.layout.list_clippings, null);

			final ListView clippingListView = (ListView) clippingView.findViewById(R.id.list_clipping);

			float clippingWindowRatio = 0f;
			Display display = this.getWindow().getWindowManager().getDefaultDisplay();
			float dWidth = display.getWidth();

			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				clippingWindowRatio = LIST_CLIP_PORTRAIT_WIDTH_RATIO;
			} else {
				clippingWindowRatio = LIST_CLIP_LAND_WIDTH_RATIO;
			}

			final PopupWindow clippingListWindow = generateListWindow(clippingView, (int) (clippingWindowRatio * dWidth),
					0);

			final ImageView imgAddClip = (ImageView) clippingView.findViewById(R.id.img_clipping_add);

			final ImageView imgSendClip = (ImageView) clippingView.findViewById(R.id.img_clipping_forward);

			// The adapter starts empty; each opening of the window reloads the clippings from the
			// file.
			mClippingListAdapter = new ClippingListAdapter(mInstance, R.layout.list_item_clipping,
					new ArrayList<ClippingItem>());

			View.OnClickListener clippingListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mClippingView.startAnimation(((MainApplicatoin) getApplicationContext()).getNormalClickAnim());
					// mClippingList and the adapter get separate lists read from the same file, so
					// their positions line up.
					List<ClippingItem> clippingItemList = loadClippingItems();

					mClippingList = clippingItemList;

					if (clippingItemList != null && clippingItemList.size() > 0) {
						mClippingListAdapter.setItems(loadClippingItems());
						clippingListView.setAdapter(mClippingListAdapter);
						clippingListView.setVisibility(View.VISIBLE);
					} else {
						clippingListView.setVisibility(View.GONE);
					}

					clippingListWindow.showAsDropDown(v, 0, mToolBarOffset);
					clippingListWindow.update();
				}
			};
			mClippingView.setOnClickListener(clippingListener);

			imgSendClip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					imgSendClip.startAnimation(((MainApplicatoin) getApplicationContext()).getNormalClickAnim());

					// With no clippings nothing is sent and the window stays open.
					if (mClippingList.size() > 0) {

						// Create one EMail
						StringBuilder bodyText = new StringBuilder(String.format(
								getString(R.string.text_share_clipping_head), mDateInfo));

						Parcelable[] parcelables = new Parcelable[mClippingList.size()];
						Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
						emailIntent.setType("text/html");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");

						for (int i = 0; i < mClippingList.size(); i++) {

							ClippingItem clipping = mClippingList.get(i);

							bodyText.append("\n" + clipping.getTitleString());
							bodyText.append("\n" + clipping.getContentString() + "\n");

							LOG.d(TAG, "the path of uri is %s", clipping.getUriPath());

							parcelables[i] = Uri.parse("file://" + clipping.getUriPath());
						}
						emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
								new ArrayList<Parcelable>(Arrays.asList(parcelables)));

						bodyText.append(getString(R.string.text_copyright));

						emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText.toString());

						startActivity(Intent.createChooser(emailIntent, "Send mail..."));

						clippingListWindow.dismiss();
					}

				}
			});

			imgAddClip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imgAddClip.startAnimation(((MainApplicatoin) getApplicationContext()).getNormalClickAnim());
					// 截图功能

					startCropActivity();
					clippingListWindow.dismiss();
				}
			});

			// Jumps to the clipping's page and zooms to the rectangle the database holds for its
			// article id.
			clippingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
					view.startAnimation(((MainApplicatoin) getApplicationContext()).getNormalClickAnim());
					ClippingItem item = mClippingList.get(position);

					mDocView.setDisplayedViewIndex(getViewerPageNum(item.getPageNum()));
					Rect rect = mDBHelper.getArticleDimensions(item.getArticleID()).getRect();
					mDocView.zoomWithTitleRect(rect);

					clippingListWindow.dismiss();
				}

			});

			clippingListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				// Returning true consumes the long press, so the item click does not also fire;
				// the delete icons show until the window is dismissed.
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {

					// refresh the list view
					mClippingListAdapter.showDelete(true);
					mClippingListAdapter.notifyDataSetChanged();

					return true;

				}

			});

			clippingListWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					mClippingListAdapter.showDelete(false);
				}
			});
		}
	}

	private void addListenerForSection(final LayoutInflater inflater) {

		// 初始化章节按钮的监听器以及相关功能
		if (mOutlineView != null) {

			// Each outline entry gets three leading spaces to indent it in the list.
			final List<DatabaseHelper.OutlineInfo> outlineInfos = mDBHelper.getOutlineInfos();
			String[] outlineArray = new String[outlineInfos.size()];

			for (int i = 0; i < outlineArray.length; i++) {
				outlineArray[i] = "   " + outlineInfos.get(i).getInfo();
			}

			final ArrayAdapter<String> outlineAdapter = new ArrayAdapter<String>(this, R.layout.list_item_section,
					outlineArray);

			View outlineView = inflater.inflate(R.layout.sections_list, null);

			final ListView outlineListView = (ListView) outlineView.findViewById(R.id.sections_list);
			outlineListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			outlineListView.setSelector(android.R.drawable.screen_background_light_transparent);
			outlineListView.setAdapter(outlineAdapter);

			Display display = this.getWindow().getWindowManager().getDefaultDisplay();
			float dWidth = display.getWidth();

			final PopupWindow outlineWindow = generateListWindow(outlineView,
					(int) (LIST_SECTION_WIDTH_RATIO * dWidth), 0);

			mOutlineView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mOutlineView.startAnimation(((MainApplicatoin) getApplicationContext()).getNormalClickAnim());
					outlineWindow.showAsDropDown(v, 0, mToolBarOffset);
					outlineWindow.update();

					// The item listener is set again each time the window opens; it converts the
					// outline's page to a viewer index.
					outlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> l, View v, final int position, long id) {
							v.startAnimation(((MainApplicatoin) getApplicationContext()).getNormalClickAnim());
							outlineWindow.dismiss();

							DatabaseHelper.OutlineInfo selectedOutline = outlineInfos.get(position);
							final int toGoPageIndex = selectedOutline.getPageNum();

							int pageNum = getViewerPageNum(toGoPageIndex);

							mDocView.setDisplayedViewIndex(pageNum);
						}
					});
				}
			});
		}

	}

	private void addListenerForThumbnail(LayoutInflater inflater) {

		// 初始化缩略图按钮的监听器以及相关功能
		final List<ThumbnailsItem> thumbnailList = getThumbnailsItems(mThumbnailFolderName);
		ThumbnailsListAdapter thumbnailAdapter = new ThumbnailsListAdapter(this, thumbnailList);

		View thumbnailView = inflater.inflate(R.layout.list_thumbnail, null);
		final GridView thumbnailListView = (GridView) thumbnailView.findViewById(R.id.thumbnail_list);
		thumbnailListView.setSelector(android.R.drawable.screen_background_light_transparent);
		thumbnailListView.setAdapter(thumbnailAdapter);
		thumbnailListView.setHorizontalSpacing(0);
		thumbnailListView.setVerticalSpacing(15);

		float widthRatio = LIST_THUMBNAIL_WIDTH_RATIO_PORT;

		if (mOrientation != Configuration.ORIENTATION_PORTRAIT) {
			widthRatio = LIST_THUMBNAIL_WIDTH_RATIO_LAND;
		}

		int width = (int) (this.getWindow().getWindowManager().getDefaultDisplay().getWidth() * (widthRatio));
		int height = (int) (this.getWindow().getWindowManager().getDefaultDisplay().getHeight() * (LIST_THUMBNAIL_HEIGHT_RATIO));

		final PopupWindow thumbnailWindow = generateListWindow(thumbnailView, width, height);

		mThumbnailView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mThumbnailView.startAnimation(((MainApplicatoin) getApplicationContext()).getNormalClickAnim());
				thumbnailWindow.showAsDropDown(v, 0, mToolBarOffset);
				thumbnailWindow.update();
				// Portrait selects the current page; landscape selects mCurrentPageNum * 2 - 1, so
				// view 3 selects position 5, the right page of the spread of 4 and 5.
				thumbnailListView
						.setSelection(mOrientation == Configuration.ORIENTATION_PORTRAIT ? mCurrentPageNum : mCurrentPageNum * 2 - 1);

				thumbnailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> l, View v, int position, long id) {
						v.startAnimation(((MainApplicatoin) getApplicationContext()).getNormalClickAnim());
						// A tap on the blank placeholder at position 0 does nothing and leaves the
						// window open.
						if (position > 0) {
							thumbnailWindow.dismiss();

							ThumbnailsItem selectedItem = thumbnailList.get(position);
							int pageNum = getViewerPageNum(selectedItem.getImageNum());
							mDocView.setDisplayedViewIndex(pageNum);
						}
					}
				});
			}
		});
	}

	/**
	 * Draws the view through its drawing cache and writes it as JPEG at quality 40 to the first
	 * free name n.jpg in the screenshot folder: with 0.jpg and 1.jpg present it writes 2.jpg. A
	 * failed write is only printed, and the file is returned anyway.
	 */
	private File saveScreenShot(View view) {
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap b = view.getDrawingCache();

		File myDir = new File(mMainPath + CLIPPING_PATH);

		if (!myDir.exists()) {
			myDir.mkdirs();
		}
		int n = 0;
		File file;

		do {
			String fname = n + ".jpg";
			file = new File(myDir, fname);
			Log.i(TAG, file + "");
			n++;
		} while (file.exists());

		try {
			FileOutputStream out = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.JPEG, 40, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		view.destroyDrawingCache();
		return file;
	}

	/**
	 * Runs only while the activity is in the foreground. The screenshot of the page container goes
	 * to CropImage with request code 1, which onActivityResult handles.
	 */
	private void startCropActivity() {
		if (mInstance.mIsTop) {
			View pageContainer = mInstance.findViewById(R.id.page_container);

			File file = saveScreenShot(pageContainer);

			Intent intent = new Intent(getApplicationContext(), CropImage.class);
			intent.putExtra("image-path", file.getAbsolutePath());
			intent.putExtra("scale", true);

			startActivityForResult(intent, 1);
		}
	}

	/* Load the clipping pictures from the LocalPersitence */
	private List<ClippingItem> loadClippingItems() {
		// Always returns a list, empty when the file gives nothing back; each stored object is
		// cast to ClippingItem.
		List<ClippingItem> retList = new ArrayList<ClippingItem>();

		List<Object> obj_list = LocalPersistence.readListFromFile(this, mClippingInfoName);

		if (obj_list != null) {
			for (Object obj : obj_list) {
				retList.add((ClippingItem) obj);
			}
		}

		return retList;
	}

	/**
	 * A width or height of 0 means WRAP_CONTENT. The window is focusable, takes outside touches
	 * and has the border drawable as background.
	 */
	private PopupWindow generateListWindow(View listView, int width, int height) {
		PopupWindow listWindow = new PopupWindow(listView);
		listWindow.setTouchable(true);
		listWindow.setContentView(listView);
		listWindow.setFocusable(true);
		listWindow.setOutsideTouchable(true);

		Drawable drawable = getResources().getDrawable(R.drawable.border);

		listWindow.setBackgroundDrawable(drawable);

		if (width != 0) {
			listWindow.setWidth(width);
		} else {
			listWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		}

		if (height != 0) {
			listWindow.setHeight(height);
		} else {
			listWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		}
		return listWindow;
	}

	/**
	 * Only files whose names start with "t_" are used. The page number is the first run of three
	 * or more digits in the name, so "t_012.png" gives 12, and a name without one gives 0.
	 * Position 0 always holds the placeholder with number 0 and an empty path.
	 */
	private List<ThumbnailsItem> getThumbnailsItems(final String thumbnailFolderName) {
		List<ThumbnailsItem> thumbnailList = new ArrayList<ThumbnailsItem>();

		ThumbnailsItem item = new ThumbnailsItem();
		item.setImageNum(0);
		item.setImagePath("");
		thumbnailList.add(item);

		File dir = new File(thumbnailFolderName);

		File[] files = dir.listFiles();
		Arrays.sort(files);

		String regexOfNum = "[0-9]{3,}";
		Pattern numPattern = Pattern.compile(regexOfNum);

		// The files are sorted by name, whose zero-padded page numbers put the entries in page
		// order, so an entry's position is its page.
		for (File f : files) {
			String fileName = f.getName();

			if (f.isFile() && fileName.startsWith("t_")) {
				Matcher numMatcher = numPattern.matcher(fileName);

				item = new ThumbnailsItem();
				int num = 0;

				if (numMatcher.find()) {
					num = Integer.parseInt(fileName.substring(numMatcher.start(), numMatcher.end()));
				}

				item.setImageNum(num);
				item.setImagePath(f.getAbsolutePath());
				thumbnailList.add(item);
			}
		}
		return thumbnailList;
	}

	/*----------------------- Getter & Setter ----------------------*/
	public String getFileKey() {
		return mFileKey;
	}

	public String getNewsfeedId() {
		return mNewFeedId;
	}

	/**
	 * Turns a database page into a viewer index. Portrait gives n - 1, so page 5 is index 4;
	 * landscape gives n / 2, so pages 4 and 5 are both index 2 and page 1 is index 0.
	 */
	private int getViewerPageNum(int num) {
		int retVal;
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			retVal = num - 1;
		} else {
			retVal = num / 2;
		}
		return retVal;
	}

	/**
	 * Maps mCurrentPageNum (view index plus one) back to a page number for the database. Portrait
	 * keeps the value as it is. Landscape gives the left page of the spread, (n - 1) * 2, so 3
	 * becomes 4, and 1 or less gives 1, the first page shown alone.
	 */
	private int getDBPageNum(int num) {
		int retVal = 1;
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			retVal = num;
		} else {
			if (num > 1)
				retVal = (num - 1) * 2;
		}
		return retVal;
	}

	public int getOrientation() {
		return mOrientation;
	}

	/**
	 * Shows one row per clipping with its image, headline and text. While showDelete is set, each
	 * row shows a delete icon that removes the clipping from mClippingList and rewrites the file.
	 */
	private class ClippingListAdapter extends ArrayAdapter<ClippingItem> {
		Context context;
		boolean showDelete = false;
		List<ClippingItem> items;

		public ClippingListAdapter(Context context, int textViewResourceId, List<ClippingItem> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.items = objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				rowView = inflater.inflate(R.layout.list_item_clipping, parent, false);
			}

			final ImageView img_clipping_thumbnail = (ImageView) rowView.findViewById(R.id.img_clipping_thumbnail);

			final TextView tv_clipping_title = (TextView) rowView.findViewById(R.id.tv_clipping_title);

			final TextView tv_clipping_content = (TextView) rowView.findViewById(R.id.tv_clipping_content);

			final ImageView img_delete_clipping = (ImageView) rowView.findViewById(R.id.img_clipping_delete);

			ClippingItem clippingItem = items.get(position);

			BitmapFactory.Options options = new BitmapFactory.Options();
		    // A sample size of 4 decodes the clipping at a quarter of its width and height for the
		    // small row image.
		    options.inSampleSize=4; 
		    
		    Bitmap clipping_bm = BitmapFactory.decodeFile(clippingItem.getUriPath(), options);
		    
			img_clipping_thumbnail.setImageBitmap(clipping_bm);

			tv_clipping_title.setText(clippingItem.getTitleString());
			tv_clipping_content.setText(clippingItem.getContentString());

			if (showDelete) {
				img_delete_clipping.setVisibility(View.VISIBLE);
				img_delete_clipping.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// position indexes mClippingList. The adapter rows were loaded from the
						// same file, so the positions match.
						mClippingList.remove(position);
						LocalPersistence.writeObjectToFile(null, mClippingList, mClippingInfoName);

						setItems(mClippingList);

						mClippingListAdapter.notifyDataSetChanged();
						// Cleared after the redraw has been requested; the next long press turns
						// the icons on again.
						showDelete = false;
					}
				});
			} else {
				img_delete_clipping.setVisibility(View.GONE);
			}

			return rowView;
		}

		/**
		 * The ArrayAdapter count comes from its own list while getView reads items, so both are
		 * filled from the same list.
		 */
		public void setItems(List<ClippingItem> itemList) {
			this.clear();
			for (ClippingItem item : itemList)
				this.add(item);
			
			items = itemList;
		}

		public void showDelete(boolean show) {
			this.showDelete = show;
		}

	}

	/**
	 * Draws one cell per grid position, with position 0 a white blank and the rest the page
	 * thumbnails; cells alternate padding on the right for odd positions and on the left for even
	 * ones.
	 */
	private class ThumbnailsListAdapter extends ArrayAdapter<ThumbnailsItem> {
		private static final int PORTRAIT_THUMBNAIL_ITEM_PADDING = 14;
		Context context;
		List<ThumbnailsItem> itemList;

		public ThumbnailsListAdapter(Context context, List<ThumbnailsItem> objects) {
			super(context, R.layout.list_item_thumbnail, objects);
			this.context = context;
			this.itemList = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.list_item_thumbnail, parent, false);
			}

			TextView tv_page_num = (TextView) rowView.findViewById(R.id.tv_page_thumbnail_num);
			ImageView img_page_thumbnail = (ImageView) rowView.findViewById(R.id.img_page_thumbnail);

			ImageView img_page_thumbnail_highlight = (ImageView) rowView.findViewById(R.id.img_page_thumbnail_mask);

			Bitmap pageBitmap;
			// The blank is sized like the thumbnail at position 1, whose bounds are read without
			// decoding the image.
			if (position == 0) {

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(itemList.get(position + 1).getImagePath(), options);

				int thumbnail_width = options.outWidth;
				int thumbnail_height = options.outHeight;

				pageBitmap = Bitmap.createBitmap(thumbnail_width, thumbnail_height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(pageBitmap);
				canvas.drawColor(Color.WHITE);
				img_page_thumbnail.setImageBitmap(pageBitmap);
				tv_page_num.setText("");
			} else {
				pageBitmap = BitmapFactory.decodeFile(itemList.get(position).getImagePath());
				img_page_thumbnail.setImageBitmap(pageBitmap);
				tv_page_num.setText(String.valueOf(itemList.get(position).getImageNum()));
			}

			if (position % 2 != 0) {
				rowView.setPadding(0, 0, PORTRAIT_THUMBNAIL_ITEM_PADDING, 0);
			} else {
				rowView.setPadding(PORTRAIT_THUMBNAIL_ITEM_PADDING, 0, 0, 0);
			}

			ViewGroup.LayoutParams layoutParams = img_page_thumbnail_highlight
					.getLayoutParams();

			// The highlight mask is resized to the bitmap so it covers exactly the thumbnail.
			layoutParams.width = pageBitmap.getWidth();
			layoutParams.height = pageBitmap.getHeight();

			img_page_thumbnail_highlight.setLayoutParams(layoutParams);

			// The current page number is found as in the grid selection, and the other page of its
			// pair is highlighted too: odd 5 also lights 4, even 4 also lights 5. Landscape view 3
			// gives 5, so pages 4 and 5 are lit.
			int currentPageNum = mOrientation == Configuration.ORIENTATION_PORTRAIT ? mCurrentPageNum : mCurrentPageNum * 2 - 1;
			if (position == currentPageNum) {
				img_page_thumbnail_highlight.setVisibility(View.VISIBLE);
			} else if (position == (currentPageNum - 1) && currentPageNum % 2 != 0) {
				img_page_thumbnail_highlight.setVisibility(View.VISIBLE);
			} else if (position == (currentPageNum + 1) && currentPageNum % 2 == 0) {
				img_page_thumbnail_highlight.setVisibility(View.VISIBLE);
			} else {
				img_page_thumbnail_highlight.setVisibility(View.INVISIBLE);
			}

			return rowView;
		}
	}

	/**
	 * One grid entry: the thumbnail file path and its page number, null and 0 by default.
	 */
	private class ThumbnailsItem {
		public ThumbnailsItem() {
		}

		private String imagePath = null;
		private int imageNum = 0;

		public String getImagePath() {
			return imagePath;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public int getImageNum() {
			return imageNum;
		}

		public void setImageNum(int imageNum) {
			this.imageNum = imageNum;
		}
	}

	private void saveArticleConfig() {
		// Preferences named after the package; commit writes them before returning.
		SharedPreferences sharePre = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharePre.edit();
		editor.putFloat(CONFIG.PREF_FIELD_ARTICLE_TITLE_SIZE, CONFIG.articleTitleSize);
		editor.putFloat(CONFIG.PREF_FIELD_ARTICLE_CONTENT_SIZE, CONFIG.articleContentSize);
		editor.putFloat(CONFIG.PREF_FIELD_ARTICLE_ZOOM_SCALE, CONFIG.articleZoomScale);
		editor.commit();
	}

	/**
	 * Looks up this edition's feed object in the service's current list, then in its stored list,
	 * and sets the page on it; nothing happens without the service, its list or a match.
	 */
	private void saveCurrentPageNum(int currentPageNum) {
		if (mService != null && mService.getNewsFeedObjList() != null) {
			NewsFeedObj currentNewsfeedObj = NewsFeedObj.getObj(mService.getNewsFeedObjList(), mNewFeedId);

			if (currentNewsfeedObj == null) {
				currentNewsfeedObj = NewsFeedObj.getObj(mService.getStoredNewsFeed(), mNewFeedId);
			}

			if (currentNewsfeedObj != null) {
				currentNewsfeedObj.setCurrentPageNum(currentPageNum);
			}
		}
	}

	private void saveCurrentPageNum() {
		// In landscape mCurrentPageNum counts views; the page saved is the first of the view, as in
		// the rotation in onCreate: view n holds page (n - 1) * 2, view 1 page 1.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && mCurrentPageNum > 1)
			saveCurrentPageNum((mCurrentPageNum - 1) * 2);
		else
			saveCurrentPageNum(mCurrentPageNum);
	}

	/**
	 * Takes a database page and an article id: shows the view holding the page, then zooms to the
	 * article's rectangle from the database.
	 */
	public void jumpToPage(int pageNum, String articleID) {
		int realPageNum = getViewerPageNum(pageNum);
		mDocView.setDisplayedViewIndex(realPageNum);
		Rect rect = mDBHelper.getArticleDimensions(articleID).getRect();
		mDocView.zoomWithTitleRect(rect);
	}

	/**
	 * Posted from onCreate with a 2000 ms delay; after it runs, the screen follows the sensor in
	 * any orientation.
	 */
	private Runnable mReleaseOrientationLock = new Runnable() {
		@Override
		public void run() {
			MainPDFActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

	};
}
