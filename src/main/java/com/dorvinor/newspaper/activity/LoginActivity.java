/*
 * Runs the login screen, which binds to DownloadService through the application context and starts
 * a refresh once the binding connects. Sign-in hands the typed email and password to the service.
 * While the activity is resumed, a broadcast receiver takes the first item of the service's
 * refreshed list as the trial sample. Tapping that sample either requests the issue from the
 * server or forwards a click to the service. Registration and forgot-password open LinkBoxActivity
 * for non-file URLs, or else show a WebView popup whose link taps become JSON requests.
 * RequestHttpTask answers those requests with dialogs and dismisses the popup on success.
 */
package com.dorvinor.newspaper.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.service.DownloadService.RequestEvent;
import com.dorvinor.newspaper.task.JSonRequestTask;
import com.dorvinor.newspaper.util.DownloadImageTask;
import com.dorvinor.newspaper.util.LOG;
import com.dorvinor.newspaper.view.TrialNewsFeedView;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static mInstance links the activity to its inner tasks, popups and dialogs, and it stays
 * valid only between onCreate and onDestroy.
 */
public class LoginActivity extends BaseActivity{

    /**
     * Values for mPopupFlag, which is saved under POPUP_FLAG in onSaveInstanceState and read back
     * in onCreate.
     */
    private static final int POPUP_REGISTRATOIN_FLAG = 2;
    private static final int POPUP_FORGET_PWD_FLAG =1;
    private static final String POPUP_FLAG = "POPUP_FLAG";
    /**
     * Fractions of the content view's size used by createAndSetPopup to size a popup, chosen by
     * orientation.
     */
    private static final float PORTRAIT_WEBVIEW_WIDTH_RATIO = 0.85f;
    private static final float PORTRAIT_WEBVIEW_HEIGHT_RATIO = 0.7f;
    private static final float LANDSCAPE_WEBVIEW_WIDTH_RATIO = 0.7f;
    private static final float LANDSCAPE_WEBVIEW_HEIGHT_RATIO = 0.75f;

    /**
     * Set in onCreate and cleared in onDestroy; used as the Context for popup WebViews, request
     * tasks and alert dialogs.
     */
    private static LoginActivity mInstance = null;
    /**
     * Null until onServiceConnected runs and again after a disconnect, so every caller checks it
     * before use.
     */
    private DownloadService mService = null;
    private boolean mBound = false;
    private TrialNewsFeedView mImgView_Download_Sample = null;
    private ImageView mImg_download_hint = null;
    private TextView mTv_download_hint = null;
    private NewsFeedObj mTrialNewsFeedObj = null;
    private int mPopupFlag = 0;//0: no popup show, 1: Remind password, 2: Registration
    private HomeActivity mHomeActivity = null;
    private BroadcastReceiver mListener = null;
    /**
     * Tracks whether mListener is registered, so the onResume/onPause pairing never registers
     * twice or unregisters an unregistered receiver.
     */
    private boolean mRegisteredListener = false;
    TextView mTv_general_info;
    TextView mTv_subscrib_info;

    /**
     * Receives the local binder from DownloadService; the service reference is kept only while the
     * binding is live.
     */
    ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Refresh starts only once the service is reachable; its broadcast later reaches
            // NewsFeedListener, which fills in the trial sample.
            if(mService != null)
                mService.startRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
            mService = null;
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        TAG = "LoginActivity";
        mInstance = this;
        // The binding is made on the application context, so the unbind in onDestroy must use that
        // same context to release it.
        Intent serviceIntent = new Intent(getString(R.string.action_download_service));
        getApplicationContext().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        mListener = new NewsFeedListener();
        // Only the popup flag is restored from a saved state; the other fields are rebuilt below.
        if(savedInstanceState != null)
        {
            mPopupFlag = savedInstanceState.getInt(POPUP_FLAG);
        }
        // The home activity supplies the font size applied to the info text views below.
        mHomeActivity = HomeActivity.getInstance();

        mImgView_Download_Sample = (TrialNewsFeedView) findViewById(R.id.img_sample_download);
        mImg_download_hint = (ImageView)findViewById(R.id.img_sample_download_hint);
        mTv_download_hint = (TextView)findViewById(R.id.tv_sample_download_hint);
        final EditText et_Email = (EditText) findViewById(R.id.et_emial);
        final EditText et_Pwd = (EditText) findViewById(R.id.et_pwd);
        mTv_general_info = (TextView)findViewById(R.id.tv_general_info);
        mTv_general_info.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHomeActivity.getGeneralFontSize());
        final ImageButton btn_SignIn = (ImageButton) findViewById(R.id.btn_signin);
        mImgView_Download_Sample.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing happens until updateNewsFeed has set a trial item.
                if (mTrialNewsFeedObj != null) {
                    // An available sample is fetched with a retrieve-issue request using the
                    // device id and the fixed trial email; in any other state the click goes to
                    // the service's state handling.
                    if (mTrialNewsFeedObj.getNewsFeedState() == NewsFeedObj.NewsFeedState.available) {
                        JSONObject jsonParams;
                        jsonParams = new JSONObject();
                        try {
                            jsonParams.put("deviceid", CONFIG.getDeviceId(getApplicationContext()));
                            jsonParams.put("email", CONFIG.TRAIL_EMAIL_ADDR);
                            jsonParams.put("id", mTrialNewsFeedObj.getId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // No popup is passed, because this request has none to dismiss.
                        RequestHttpTask latestEditionDownloadTask = new RequestHttpTask(null, CONFIG.REQUEST_TYPE_RETRIEVE_ISSUE);
                        latestEditionDownloadTask.execute(jsonParams);
                    } else if (mService != null) {
                        mService.requestChange(mTrialNewsFeedObj, RequestEvent.click);
                    }
                }

            }
        });

        btn_SignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Animation anim = ((MainApplicatoin)getApplicationContext()).getNormalClickAnim();
                btn_SignIn.startAnimation(anim);
                String email_Text = et_Email.getText().toString();
                String pwd_Text = et_Pwd.getText().toString();
                // The tap is dropped silently if the service is not yet bound; mInstance is passed
                // along with the credentials.
                if(mService != null)
                    mService.requestLogin(email_Text, pwd_Text, CONFIG.getDeviceId(getApplicationContext()), mInstance);
            }
        });

        // Boolean resources decide which optional panels this screen sets up, so the matching
        // views are looked up only inside these branches.
        if(getResources().getBoolean(R.bool.has_center_area)) {
            LinearLayout center_Layout = (LinearLayout) findViewById(R.id.linear_center);
            if (!getResources().getBoolean(R.bool.show_center_linear))
                center_Layout.setVisibility(View.INVISIBLE);

            final WebView wv_subscribers = (WebView) findViewById(R.id.webView_subscribers);

            wv_subscribers.getSettings().setJavaScriptEnabled(true);
            wv_subscribers.setBackgroundColor(0x00000000);
            // setLayerType is called only on SDK levels above 11.
            if (Build.VERSION.SDK_INT > 11)
                wv_subscribers.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            wv_subscribers.loadUrl(CONFIG.FILE_SUBSCRIBER_DISCRIPTION_HTML);

            wv_subscribers.getSettings().setUseWideViewPort(true);
            wv_subscribers.getSettings().setLoadWithOverviewMode(true);

            // Any link tapped on the subscriber page opens the registration flow instead of
            // navigating; returning true keeps the WebView on its page.
            wv_subscribers.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    showRegistrationWindow();
                    return true;
                }
            });
        }

        if(getResources().getBoolean(R.bool.has_subscription_info)){
            final WebView wv_subscription_soon = (WebView)findViewById(R.id.wv_subscription_info);
            mTv_subscrib_info = (TextView)findViewById(R.id.tv_subscrib_info);
            mTv_subscrib_info.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHomeActivity.getGeneralFontSize());
            // A URL starting with "http" shows the web page and hides the text; otherwise the text
            // view is shown and the WebView hidden.
            if(getString(R.string.subscription_soon_url).startsWith("http")){
                wv_subscription_soon.setVisibility(View.VISIBLE);
                wv_subscription_soon.getSettings().setJavaScriptEnabled(true);
                wv_subscription_soon.setBackgroundColor(0x00000000);
                wv_subscription_soon.setHorizontalScrollbarOverlay(true);
                wv_subscription_soon.loadUrl(getString(R.string.subscription_soon_url));
                wv_subscription_soon.getSettings().setUseWideViewPort(true);
                wv_subscription_soon.getSettings().setLoadWithOverviewMode(true);
                mTv_subscrib_info.setVisibility(View.INVISIBLE);
            }else {
                mTv_subscrib_info.setVisibility(View.VISIBLE);
                wv_subscription_soon.setVisibility(View.INVISIBLE);
            }

        }

        if(getResources().getBoolean(R.bool.has_forgot_password)) {
            TextView tv_Forget_Pwd = (TextView)findViewById(R.id.tv_forget_pwd);
            tv_Forget_Pwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showForgetPwdWindow();
                }
            });
        }
    }

    /**
     * Results are ignored, and super is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        return;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The download hints come back on resume only when the current sample is still available.
        if(mTrialNewsFeedObj != null && mTrialNewsFeedObj.getNewsFeedState() == NewsFeedObj.NewsFeedState.available) {
            mImg_download_hint.setVisibility(View.VISIBLE);
            mTv_download_hint.setVisibility(View.VISIBLE);
        }
        // The service's floating view is closed whenever this screen comes to the front.
        if(mService != null)
            mService.closeFloatView();
        if(!mRegisteredListener) {
            // Registration is paired with the unregister in onPause, so refresh broadcasts reach
            // this screen only while it is resumed.
            registerReceiver(mListener, new IntentFilter(getString(R.string.action_refresh_newsfeed)));
            mRegisteredListener =true;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mRegisteredListener)
        {
            unregisterReceiver(mListener);
            mRegisteredListener = false;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the popup flag is saved across recreation.
        outState.putInt(POPUP_FLAG, mPopupFlag);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mHomeActivity != null)
            mHomeActivity = null;
        // Releases the binding made in onCreate on the same application context.
        getApplicationContext().unbindService(mConnection);
        // Clearing the static reference keeps a destroyed activity from being used as a Context.
        mInstance = null;
    }


    private void showRegistrationWindow()
    {

        // A register_url that starts with "file:" is shown in an in-app popup; any other value
        // opens in LinkBoxActivity.
        String register_url = getString(R.string.register_url);

        if (!register_url.startsWith("file:")) {
            Intent intent = new Intent(this, LinkBoxActivity.class);
            intent.putExtra("extra_url", register_url);
            startActivity(intent);
        } else {

            WebView wv = new WebView(mInstance);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setUseWideViewPort(true);
            wv.getSettings().setLoadWithOverviewMode(true);


            // The popup is created and shown before the WebView client is set and the page is
            // loaded.
            final PopupWindow complimentaryWindow = createAndSetPopup(wv);

            wv.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String email;
                    String passwrod;
                    String subscriberno;
                    String deliverystreet;
                    Uri uri = Uri.parse(url);
                    email = uri.getQueryParameter("email");
                    passwrod = uri.getQueryParameter("password");
                    subscriberno = uri.getQueryParameter("subscriberno");
                    deliverystreet = uri.getQueryParameter("deliverystreet");
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("email", email);
                        jsonObject.put("password", passwrod);
                        jsonObject.put("subscriberno", subscriberno);
                        jsonObject.put("deliverystreet", deliverystreet);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The popup is handed to the task so it can be dismissed when the server
                    // reports success.
                    RequestHttpTask requestHttpTask = new RequestHttpTask(complimentaryWindow, CONFIG.REQUEST_TYPE_REGISTER_PRINT);
                    requestHttpTask.execute(jsonObject);
                    return true;
                }
            });
            complimentaryWindow.update();
            // The flag marks the registration popup as open until its dismiss listener resets it
            // to 0.
            mPopupFlag = POPUP_REGISTRATOIN_FLAG;
            wv.loadUrl(getString(R.string.register_url));
            complimentaryWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mPopupFlag = 0;
                }
            });
        }
    }

    private void showForgetPwdWindow()
    {
        // Same choice as registration: a "file:" URL gets an in-app popup, and any other URL opens
        // LinkBoxActivity.
        String forget_pwd_url = getString(R.string.forget_pwd_url);

        if (!forget_pwd_url.startsWith("file:")) {
            Intent intent = new Intent(this, LinkBoxActivity.class);
            intent.putExtra("extra_url", forget_pwd_url);
            startActivity(intent);
        } else {
            WebView wv = new WebView(mInstance);

            wv.getSettings().setJavaScriptEnabled(true);
            wv.loadUrl(forget_pwd_url);
            final PopupWindow remindPasswordWindow = createAndSetPopup(wv);

            wv.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Everything after the first "=" is taken as the email. For a URL ending in
                    // "?email=name%40host" this gives "name%40host", which decodes to "name@host".
                    // With no "=", indexOf gives -1, so the whole URL is kept.
                    String email = url.substring(url.indexOf("=")+1);
                    // The single-argument decode uses the platform default charset.
                    email = URLDecoder.decode(email);
                    LOG.d(TAG, "The url is %s, email is %s", url, email);

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("deviceid", CONFIG.getDeviceId(getApplicationContext()));
                        jsonObject.put("email",email);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // On success the task dismisses this popup and then shows the server's
                    // message.
                    RequestHttpTask requestHttpTask = new RequestHttpTask(remindPasswordWindow, CONFIG.REQUEST_TYPE_REMIND_EMAIL);
                    requestHttpTask.execute(jsonObject);
                    return true;
                }
            });
            remindPasswordWindow.update();
            mPopupFlag = POPUP_FORGET_PWD_FLAG;
            remindPasswordWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mPopupFlag = 0;
                }
            });
        }

    }

    /**
     * Builds a focusable popup that closes on outside touches and shows it at once, centred. Its
     * size is a fraction of the content view, for example 1000×1600 px in portrait gives 850×1120.
     */
    private PopupWindow createAndSetPopup(View view)
    {
        PopupWindow returnWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        // The content view's current size sets the popup size; an unmeasured view reports 0, which
        // gives a 0-sized popup.
        final View mainView = mInstance.getWindow().getDecorView().findViewById(android.R.id.content);
        returnWindow.setTouchable(true);
        returnWindow.setFocusable(true);
        returnWindow.setOutsideTouchable(true);
        returnWindow.setContentView(view);
        returnWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.simple_popup_bg));
        // Orientation is read from HomeActivity rather than from this activity's configuration.
        if(HomeActivity.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
        {
            returnWindow.setWidth((int)(mainView.getWidth() * PORTRAIT_WEBVIEW_WIDTH_RATIO));
            returnWindow.setHeight((int)(mainView.getHeight() * PORTRAIT_WEBVIEW_HEIGHT_RATIO));
        }else
        {
            returnWindow.setWidth((int)(mainView.getWidth() * LANDSCAPE_WEBVIEW_WIDTH_RATIO));
            returnWindow.setHeight((int)(mainView.getHeight() * LANDSCAPE_WEBVIEW_HEIGHT_RATIO));
        }

        // The sample view only supplies the window token; Gravity.CENTER with zero offsets centres
        // the popup in that window.
        returnWindow.showAtLocation(mImgView_Download_Sample, Gravity.CENTER, 0, 0);
        returnWindow.setFocusable(true);
        return returnWindow;
    }

    public DownloadService getService() {
        return mService;
    }

    /**
     * Sends one JSON request through JSonRequestTask and turns the reply into UI updates. It keeps
     * the request type to pick the branch and an optional popup to dismiss.
     */
    private class RequestHttpTask extends JSonRequestTask{
        private PopupWindow popupWindow = null;
        private int requestType;

        public RequestHttpTask(PopupWindow window, int type) {
            super(mInstance, type);
            popupWindow = window;
            requestType = type;
        }

        /**
         * A null reply, such as a failed request, is ignored without any message.
         */
        @Override
        protected void onPostExecute(JSONObject root) {
            if(root != null) {
                try {
                    // A missing "result" key throws JSONException, which skips every branch below.
                    int result = root.getInt("result");
                    if(requestType == CONFIG.REQUEST_TYPE_RETRIEVE_ISSUE) {
                        // On success the file URL is written into the first item of the service's
                        // list, not into mTrialNewsFeedObj. That item is then clicked through the
                        // service so it downloads, and the hints are hidden.
                        if (result == CONFIG.JSON_RESULT_OK && mService != null && mService.getNewsFeedObjList() != null && mService.getNewsFeedObjList().size() > 0) {
                            NewsFeedObj newsFeedObj = mService.getNewsFeedObjList().get(0);
                            newsFeedObj.setUrl(root.getString("file"));
                            mService.requestChange(newsFeedObj, RequestEvent.click);
                            mImg_download_hint.setVisibility(View.INVISIBLE);
                            mTv_download_hint.setVisibility(View.INVISIBLE);
                        } else if (result == CONFIG.JSON_RESULT_ERROR) {
                            String title = root.getString("errorheading");
                            String msg = root.getString("error");
                            AlertDialog alertDialog = new AlertDialog.Builder(mInstance)
                                    .setTitle(title).setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            return;
                                        }
                                    }).create();
                            alertDialog.show();

                        }
                    } else {
                        // For register and remind requests the popup closes only on an OK result,
                        // but the title and message dialog is shown whatever the result. A missing
                        // title or message aborts before any dialog appears.
                        if(result == CONFIG.JSON_RESULT_OK && popupWindow != null){
                            popupWindow.dismiss();
                        }
                        String title = root.getString("title");
                        String msg = root.getString("message");

                        // The button label falls back to the app's OK string when the reply has no
                        // "buttonlabel".
                        String btn_label = root.optString("buttonlabel", LoginActivity.this.getString(R.string.btn_ok));
                        AlertDialog alertDialog = new AlertDialog.Builder(mInstance)
                                .setTitle(title).setMessage(msg).setPositiveButton(btn_label, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                }).create();
                        alertDialog.show();

                    }


                } catch (JSONException e) {
                    // Parsing stops at the first missing key, so a partial reply may already have
                    // dismissed the popup without showing a dialog.
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Reacts only to successful refresh broadcasts, passing the first item of the service's list
     * to updateNewsFeed.
     */
    protected class NewsFeedListener extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // compareTo returning 0 means the action equals the refresh action string exactly.
            if(intent.getAction().compareTo(getString(R.string.action_refresh_newsfeed)) == 0) {
                if(intent.getBooleanExtra(CONFIG.IS_REFRESH_SUCCESS, false)) {
                    // An empty list or an unbound service leaves the current sample unchanged.
                    if(mService != null && mService.getNewsFeedObjList().size() > 0)
                        updateNewsFeed(mService.getNewsFeedObjList().get(0));
                }
            }
        }
    }



    /**
     * Makes the given item the trial sample, so later clicks and onResume check its state. A null
     * item is ignored.
     */
    public void updateNewsFeed(NewsFeedObj newsFeedObj)
    {
        if(newsFeedObj != null) {
            mTrialNewsFeedObj = newsFeedObj;
            // The sample view observes the item, so its later state changes reach the view.
            newsFeedObj.addObserver(mImgView_Download_Sample);
            DownloadImageTask downloadImageTask = new DownloadImageTask(mImgView_Download_Sample.getThumbnailView(), newsFeedObj);
            // The thumbnail is either set directly or filled by the download task, depending on
            // what NewsFeedObj already holds.
            NewsFeedObj.setOrDownloadBitmapForView(mImgView_Download_Sample.getThumbnailView(), downloadImageTask, newsFeedObj);

            // Not allow to download the sample if it is not available.
            if(newsFeedObj.getNewsFeedState() != NewsFeedObj.NewsFeedState.available)
            {
                mImg_download_hint.setVisibility(View.INVISIBLE);
                mTv_download_hint.setVisibility(View.INVISIBLE);

            }
        }
    }

}
