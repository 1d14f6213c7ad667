package com.dorvinor.newspaper;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.facebook.android.Facebook;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CONFIG {

	private static final String TAG = "CONFIG";
	
	/**
	 * if application runs under strict mode
	 */
	public static final boolean IS_STRICT_MODE = BuildConfig.DEBUG;
	
	/** default width , OR original width of ddp layout without any scale 
	 *  DO NOT MODIFY IT 
	 **/
	public static final int DEFAULT_WIDTH = 1380;
	
	/** default height, OR original height of ddp layout without any scale
	 *  DO NOT MODIFY IT 
	 **/
	public static final int DEFAULT_HEIGHT = 1843;
	
	/** ratio between real and db */
	public static float SIZE_RATIO_REAL_TO_DB = 1.0f;
	/** zoom factor with rectangle area */
	public static float ZOOM_WITH_RECT_FACTOR = 1.0f;
	
	/**
	 * Constant of page background color, zero full-transparency
	 */
	public static final int PAGE_BG_COLOR = 0;
	/**
	 * page number start from 1
	 */
	public static final int PAGE_NUM_START = 1;
	
	/**
	 * width and height ratio of the search result list, portrait
	 */
	public static final float LIST_SEARCH_RESULT_PORT_WIDTH_RATIO = 1.0f;
	public static final float LIST_SEARCH_RESULT_PORT_HEIGHT_RATIO = 0.4f;
	
	/**
	 * width and height ratio of the search result list, landscape
	 */
	public static final float LIST_SEARCH_RESULT_LAND_WIDTH_RATIO = 0.4f;
	public static final float LIST_SEARCH_RESULT_LAND_HEIGHT_RATIO = 0.85f;
	
	/**
	 * number at the end of list , when newsfeed header picture is downloaded
	 */
	public static final int DEFAULT_HOME_NEWSFEED_NUM = 14;
	public static final int DEFAULT_TRIAL_NEWSFEED_NUM = 1;
	/**
	 * NEWSFEDD THUMBNAIL PICTURE SIZE ratio is used to scale the screen width
	 */
	public static final float NEWSFEDD_THUMBNAIL_SIZE_RATIO = 0.74f;
	
	/**
	 * Date text view width adjust factor.
	 */
	public final static int DATE_WIDTH_ADJUST_FACTOR = 20;
	
	/**
	 * request type of task for retrieve latest issue from server
	 */
	public static final int REQUEST_TYPE_RETRIEVE_LATEST = 0;
	
	/**
	 * request type of task for retrieve issue from server
	 */
	public static final int REQUEST_TYPE_RETRIEVE_ISSUE = 1;
	
	/**
	 * request type of task for login to server
	 */
	public static final int REQUEST_TYPE_LOGIN = 2;
	/**
	 * request type of task for retrieve forgotten password to server
	 */
	public static final int REQUEST_TYPE_REMIND_EMAIL = 3;
	
	/**
	 * request type of task for register_print
	 */
	public static final int REQUEST_TYPE_REGISTER_PRINT = 4;
	
	/**
	 * base url, should contains "/"
	 */
	public static String BASE_URL = "https://editions.newspaper.example/ipad/1.4/";

	/**
	 * file url under BASE_URL corresponding to file types
	 */
	public static String[] URL_MAP = {"retrieve_latest.php", "retrieve_issue.php",
		"login.php", "password_reminder.php", "register_print.php"};
	
	/**
	 * indicate whether the authentication required during login
	 */
	public static boolean NEED_AUTHENTICATION = true;
	
	/**
	 * indicate whether need to show summary/tab/noteview
	 */
	public static boolean SHOW_ARTICLE_BOX = true;
	public static String APPVER = "1";
	
	/**
	 * RSS URL
	 */
	public static final String RSS_URL = "http://dev.publisher.example/html5/RSS/RSS.HTML";

	/**
	 * trial user e-mail id
	 */
	public static String TRAIL_EMAIL_ADDR = "trial@newspaper.example";
    
    /**
     * Feedback sending email address 
     */
    public static String FEEDBACK_EMAIL_ADDR = "feedback@newspaper.example";
    
    /**
     * web server URL of articles
     */
    public static String WEBARTICLEURL = "http://editions.newspaper.example/OLIVE/ODE/DAILY/LandingPage/LandingPage.aspx?";
    
    /**
     * DO NOT MODIFY MAIN FOLDER
     */
    public static String MAIN_FOLDER = "SMH";
	
    
    /**
     * if is tablet
     */
	public static boolean isTablet(Context context) 
	{
	    // Verify that the device is a tablet 
		int deviceLayout = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		if (deviceLayout < Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			return false;
		}
		return true;
	}
	
	/** ********************Name of subfolder under main directory also url of metadata*********************** */
    public final static String ADVERT_FOLDER_NAME = "advert/";
    public final static String GALLERY_FOLDER_NAME = "ImageGallery/";
    public final static String PNG_FOLDER_NAME = "pagepng/";
    public final static String RSS_FOLDER_NAME = "RSS/";
    public final static String PDF_NAME = ".pdf";
    public final static String SQLITE_NAME = ".sqlite";
    public final static String VIDEO_DB_NAME = "videos";
    public final static String GALLERY_DB_NAME = "photos";
    public final static String CLIPPING_INFO_FILE = ".clipping_info";
    public final static String ID = "id";
    
    /** ********************authentication related ********************** */
    public final static String JSON_PARAM_RESULT = "result";
    public final static String JSON_PARAM_MESSAGE = "message";
    public final static String JSON_PARAM_ERROR = "error";
    public final static String JSON_PARAM_ERROR_HEADING = "errorheading";
    public final static String JSON_PARAM_EMAIL = "email";
    public final static String JSON_PARAM_PASSWORD = "password";
    public final static String JSON_PARAM_DEVICE_ID = "deviceid";
    public final static String JSON_PARAM_DISPLAYNAME = "displayname";
    public final static String JSON_PARAM_SUBSCRIPTIONNAME = "subscriptionname";
    public final static String JSON_PARAM_DELIVERYSTREET = "deliverystreet";
    public final static String JSON_PARAM_SUBSCRIBERNO = "subscriberno";
    
    /** if need to change password */
    public final static String JSON_PARAM_CHANGEPASSWORD = "changepassword";
    
    /** define the result code */
    public final static int JSON_RESULT_OK = 1;
    public final static int JSON_RESULT_ERROR = 0;
    
    /** new json param*/
    //retrieve_latest.php
    public final static String JSON_PARAM_ISSUES = "issues";
    public final static String JSON_PARAM_ID = "id";
    public final static String JSON_PARAM_DATE = "date";
    public final static String JSON_PARAM_DISPDATE = "displaydate";
    public final static String JSON_PARAM_TITLE = "title";
    public final static String JSON_PARAM_COVER = "cover";
    
    //retrieve_issue.php
    public final static String JSON_PARAM_ACCESSTODB = "accessToDb";
    public final static String JSON_PARAM_MAXISSUES = "maxissues";
    public final static String JSON_PARAM_FILE = "file";
    
    /** define the response code */
    public final static int JSON_RESPONSE_OK = 1;
    public final static int JSON_RESPONSE_ERROR = 0;
    
    /** buttons on the popup dialogue */
    public final static String JSON_PARAM_BUTTON_LABEL = "buttonlabel";
    public final static String JSON_PARAM_BUTTON_URL = "buttonurl";
    
    /** custom field within articles */
    public final static String JSON_PARAM_DISPBOX = "displayBox";
    
    /** public issue */
    public final static String JSON_PARAM_ISSUE = "issue";
    public final static String JSON_PARAM_PAGES = "pages";
    public final static String JSON_PARAM_SIZE = "size";
    
	/**
	 * name of file stands for article structure
	 */
    public static final String ARTICLE_INFO_FILE = "article_info.ser";
	public static final String IS_REFRESH_SUCCESS = "is_refresh_error";	
	public static final String DOWNLOAD_INFO_FILE = "download_info.ser";
	public static final String FILE_SUBSCRIBER_DISCRIPTION_HTML = "file:///android_asset/newspaper_subscriber_description.html";
	
	public static final String ISAUTODOWNLOAD = "isautodownload";
	public static final String ISWIFIONLY = "iswifionly";
	
	public static final String PREF_FIELD_TWITTER_CONSUMER_KEY = "twitter_consumer_key";
	public static final String PREF_FIELD_TWITTER_SECRET_TOKEN = "twitter_secret_token";
	public static final String PREF_FIELD_TWITTER_TOKEN = "twitter_token";
	
    public static final String TWITTER_OAUTH_REQUEST_TOKEN_ENDPOINT = "https://api.twitter.com/oauth/request_token";

    public static final String TWITTER_OAUTH_ACCESS_TOKEN_ENDPOINT = "https://api.twitter.com/oauth/access_token";

    public static final String TWITTER_OAUTH_AUTHORIZE_ENDPOINT = "https://api.twitter.com/oauth/authorize";
    
    /** 
     * max number of characters when sharing content to twitter 
     */
    public static final int NUM_TWITTER_LIMIT = 140;
    
    
    /** default highlight color for article headline*/
    public static final int [] DEFAULT_HIGHLIGHT_HEADLINE_COLOR = {100,175,231,255};
    
    /** default highlight color for pictures*/
    public static final int [] DEFAULT_HIGHLIGHT_PIC_COLOR = {100,0,0,0};
    
    
    /** Shared preference editor field for Twitter *****/
    /**twitter post content */
    public static final String TWITTER_POST_CONTENT = "twitter_post_content";
    
	/**
	 * duration of a toast show, after twitter request failed
	 */
	public static final int TIME_DURATION_TWITTER_FAILED = 3000;
    
    
    /**
     * no issue ID
     */
    public static final String INVALID_ARTICLE_ID = "";
    
    /**
     * not scale of article box
     */
    public static final float ORIGINAL_SCALE_VALUE = 1.0f;
    
    /**
     * Constants for value alpha used in TextView.setAlpha()
     */
    public static final float VALUE_NONE_TRANSPARENCY = 1.0f;		
    public static final float VALUE_HALF_TRANSPARENCY = 0.5f;
    
    
    /** Copy right string constants */
    public static String COPYRIGHT_STR = "";
    
    
    /** json params of retrieve_latest.php and retrieve_issue.php */
    public static final String JSONPARAM_RETRIEVELATEST_DEVICEID = "deviceid";
    public static final String JSONPARAM_RETRIEVELATEST_APPVER = "appver";
    public static final String JSONPARAM_RETRIEVELATEST_PAYLOAD = "payload";
    public static final String JSONPARAM_RETRIEVELATEST_RESPONSE = "response";
    public static final String JSONPARAM_RETRIEVELATEST_SPECIALISSUE = "specialissue";
    public static final String JSONPARAM_RETRIEVELATEST_DISPLAYDATE = "displaydate";
    public static final String JSONPARAM_RETRIEVELATEST_ACCESSALLOWED = "accessAllowed";
    public static final String JSONPARAM_RETRIEVELATEST_DATE = "date";
    public static final String JSONPARAM_RETRIEVELATEST_COVER = "cover";
    public static final String JSONPARAM_RETRIEVELATEST_ISSUES = "issues";
    public static final String JSONPARAM_RETRIEVELATEST_OSVER = "osver";
    public static final String JSONPARAM_RETRIEVELATEST_ID = "id";
    public static final String JSONPARAM_RETRIEVELATEST_VERSION = "version";
    public static final String JSONPARAM_RETRIEVELATEST_PAGES = "pages";
    public static final String JSONPARAM_RETRIEVELATEST_ISSUE = "issue";
    public static final String JSONPARAM_RETRIEVELATEST_MD5 = "md5";
    public static final String JSONPARAM_RETRIEVELATEST_FURTHER_ACTION = "further_action";
    
    public static final String JSONPARAM_RETRIEVEISSUE_APPVER = "appver";
    public static final String JSONPARAM_RETRIEVEISSUE_DEVICEID = "deviceid";
    public static final String JSONPARAM_RETRIEVEISSUE_RESPONSE = "response";
    public static final String JSONPARAM_RETRIEVEISSUE_PAYLOAD = "payload";
    public static final String JSONPARAM_RETRIEVEISSUE_ID = "id";
    public static final String JSONPARAM_RETRIEVEISSUE_FILE = "file";
    public static final String JSONPARAM_RETRIEVEISSUE_FURTHER_action = "further_action";
    
    public static String REQUEST_FORM_NAME = "payload";
    
    /** preference field */
    public static final String PREF_FIELD_SUBSCRIPTION_NAME = "subscriptionname";
    public static final String PREF_FIELD_CHANGE_PASSWORD = "changepassword";
    public static final String PREF_FIELD_ACCESS_TO_DB = "accessToDb";
    public static final String PREF_FIELD_DISPLAY_NAME = "displayname";
    public static final String PREF_FIELD_AUTHENTICATED = "authenticated";
    public static final String PREF_FIELD_AUTO_DELETE_TYPE = "auto_delete_time_type";
    public static final String PREF_FIELD_ARTICLE_TITLE_SIZE = "article_title_size";
    public static final String PREF_FIELD_ARTICLE_CONTENT_SIZE = "article_content_size";
    public static final String PREF_FIELD_ARTICLE_ZOOM_SCALE = "article_zoom_scale";
    
    /** deviceid */
    public static String deviceId = null;
    
    public static float articleTitleSize = 32.0f;
    public static float articleContentSize = 22.0f;
    public static float articleZoomScale = 3.0f;
    
    public static String getDeviceId(Context ctx)
    {
    	if(deviceId == null)
    	{
    		deviceId = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    		if(deviceId == null)
    			deviceId = Build.SERIAL;
    	}
    	
    	return deviceId;
    }
    
    
    /**
     * flags for float view availability
     */
    public static int FLOAT_VIEW_FLAG = 0;
    public static boolean IS_FLOAT_VIEW_AVAILABLE(int flag) {
    	if( (FLOAT_VIEW_FLAG & flag) > 0) {
    		return true;
    	}
    	return false;
    }
    
    /** latest issue id*/
    public static String getLatestID()
    {  
    	SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy_MM_dd");
    	Date date=new Date(System.currentTimeMillis());
     
    	String retVal = "SMH_1_" + simpleDateFormat.format(date);
    	return retVal;
    }
    
    /** if twitter available */
    public static boolean IS_TWITTER_AVAILABLE = true;
    
    /** if facebook available */
    public static boolean IS_FACEBOOK_AVAILABLE = true;
    
    /** if search plugin available */
    public static boolean IS_SEARCH_AVAILABLE = true;
    
    /** if section available */
    public static boolean IS_SECTION_AVAILABLE = true;
    
    /**
     * auto refresh interval 
     */
    public static final long AUTO_REFRESH_INTERVAL = 1000*60*20; // 20 minutes
    
    /**
     * auto delete interval
     */
    public static final long AUTO_DELETE_INTERVAL = 1000*60*60; // 1 hour
    
    /**
     * retry time of auto download
     */
    public static final long AUTO_DOWNLOAD_RETRY_TIME = 1000*60*10; // 10 minutes
    
    /**
     * time out of retrieve task
     */
    public static final long TIME_OUT_RETRIEVE_TASK = 1000*20; // 20 seconds
    
    public static String HOME_ACTION = null;
    
    
    // RESULT
    public static final int RESULT_ORIENTATION_CHANGED = 80001;
    
    /**
     * share text
     * 
     * @param context
     * @param formatStrId
     * @param date
     * @param headline
     * @param content
     * @return
     */
    public static String getShareText(Context context, int formatStrId, String date, String headline, String content) {
    	String retVal;
    	
    	String beginTxt = String.format(context.getResources().getString(formatStrId), date);
    	String bodyTxt = "\n\n" + headline + "\n" + content + "\n\n";

    	retVal = beginTxt + bodyTxt + context.getResources().getString(R.string.text_copyright);
    	return retVal;
    }
    
    
    public static String generatePublishUrl(String issueID,String pageNo,String articleID) {
    	String publishUrl = null;
    	
    	if(issueID == null || pageNo == null || articleID == null) {
    		publishUrl = INVALID_ARTICLE_ID;
    		return publishUrl;
    	}
		
		try {
			/** issue Id */
			String hrefStr = Base64.encodeToString(issueID.replace("_", "/")
								.getBytes("US-ASCII"),Base64.DEFAULT);
			hrefStr = hrefStr.replace("=", ".");
			/** remove last char. . */
			hrefStr = hrefStr.substring(0,hrefStr.length()-1);
			/** page number */
			String pageStr = Base64.encodeToString(pageNo.getBytes("US-ASCII"),
											Base64.DEFAULT);
			pageStr = pageStr.replace("=", ".");
			/** remove last char . */
			pageStr = pageStr.substring(0,pageStr.length()-1);
			String articleIdStr = Base64.encodeToString(articleID.getBytes("US-ASCII"),
											Base64.DEFAULT);
			articleIdStr = articleIdStr.replace("=", ".");
			/** remove last char . */
			articleIdStr = articleIdStr.substring(0,articleIdStr.length()-1);
			
			/** generate publish URL */
			publishUrl = String.format("%shref=%s&pageno=%s&entity=%s&view=ZW50aXR5",
									WEBARTICLEURL,
									hrefStr,
									pageStr,
									articleIdStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    	return publishUrl;
    }
    
    /********TinyURL relevant fields Constants*********/
	public static String APISHORTURL = "http://tinyurl.com/api-create.php?url=";
	
	/**
	 * Gets short url from tinyurl given long url
	 */
	public static String getTinyUrl(String longUrl)
	{
		String strJsonResult = "";
		String strRealUrl = APISHORTURL + longUrl;
		HttpClient client = new DefaultHttpClient();

		try
		{
		    // the long url is a query parameter, so its own '&' and '=' must be encoded
		    if (longUrl != null)
		        strRealUrl = APISHORTURL + URLEncoder.encode(longUrl, "UTF-8");
		    HttpGet get = new HttpGet(strRealUrl);  
		    HttpResponse responseGet = client.execute(get);  
		    HttpEntity resEntityGet = responseGet.getEntity();  
		  
		    if (resEntityGet != null)  
		    {  
		        //get the response content as string
		    	strJsonResult = EntityUtils.toString(resEntityGet);
		    	Log.i("GET RESPONSE", strJsonResult);  
		    }  
		}
		catch (Exception e1)
		{
			Log.e(TAG, "Can not create an tinyurl link", e1);
			strJsonResult = null;
		}
		finally
		{
			// the client's connections are released after each call, also after a failed one
			client.getConnectionManager().shutdown();
		}
    
		return strJsonResult;
	}
	
	/**
	 * facebook object 
	 */
	private static Facebook facebook = null;
	
	/**
	 * Gets facebook instance from context
	 * @param context
	 * @return Facebook object
	 */
	public static Facebook getFacebook(Context context) {
		if(facebook == null) {
			facebook = new Facebook(context.getString(R.string.facebook_app_id));
		}
		
		return facebook;
	}
	
	/** 
	 * if app run in fore front 
	 */
	private static boolean mIsAppRunInFore = false;
	
	/**
	 * should be call at proper location , indicates if app run in front or not
	 * @param appIsFore
	 */
	public static void setIsAppFore(boolean appIsFore) {
		mIsAppRunInFore = appIsFore;
	}
	
	/**
	 * if app is run in fore 
	 * @return
	 */
	public static boolean isAppFore() {
		return mIsAppRunInFore;
	}
}
