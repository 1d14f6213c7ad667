/*
 * Shows and edits the user's settings, all kept in the app's private SharedPreferences file named
 * after the package: login and subscription names, wifi-only, auto-download, the auto-delete
 * choice, and logout. onCreate puts the layout and title on the launching intent, binds
 * DownloadService through the application context, then fills the views from preferences and wires
 * one click listener per control. The service arrives later through mConnection, so every listener
 * that uses it checks mService for null first and otherwise only updates preferences. onDestroy
 * unbinds the same connection.
 */
package com.dorvinor.newspaper.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.service.DownloadService;

public class SettingsActivity extends BaseChildActivity  {
	/**
	 * Share of the display width given to the auto-delete popup, e.g. a 1080 px wide display gives
	 * (int)(1080 * 0.333) = 359 px.
	 */
	private static final float LIST_SECTION_WIDTH_RATIO = 0.333f;
	/**
	 * Sent to WaitActivity as its "time_to_last" extra when the user logs out.
	 */
	private static final long TIME_TO_WAIT = 2000;	
	private ToggleButton mAutoDownloadSwtich = null;
	private ToggleButton mWifiOnlySwitch = null;
	private ImageButton mBtn_Logout = null;
	private Button mBtn_Auto_Delete = null; 
	
	private HomeActivity mHomeActivity = null;	
	/**
	 * Set only by mConnection; it stays null until the binding completes and goes back to null on
	 * disconnect.
	 */
	private DownloadService mService = null;
	private boolean mBound = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are put on the intent before super.onCreate, so they are already there when
		// the base class's onCreate runs.
		TAG = "SettingsActivity";
		Intent temp_intent = this.getIntent();
		temp_intent.putExtra("layout_res_id", R.layout.activity_settings);
		temp_intent.putExtra("activity_title", this.getString(R.string.title_name_settings));
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this.getString(R.string.action_download_service));    	
		// The binding completes asynchronously, so mService is still null for the rest of
		// onCreate.
		this.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		
		this.mAutoDownloadSwtich = (ToggleButton)this.findViewById(R.id.swt_auto_download);
		this.mWifiOnlySwitch = (ToggleButton)this.findViewById(R.id.swt_wifi_only);
		this.mBtn_Logout = (ImageButton)this.findViewById(R.id.btn_logout);
		this.mBtn_Auto_Delete = (Button)this.findViewById(R.id.btn_auto_delete_time);		
		final TextView tv_login_name = (TextView)this.findViewById(R.id.tv_settings_login_name);
		final TextView tv_subscription_name = (TextView)this.findViewById(R.id.tv_settings_subscription_name);		
		
		this.mBtn_Logout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Logout clears the auth flag and profile strings in the same preference file
				// onCreate reads; commit writes synchronously before WaitActivity starts.
				SharedPreferences preferences = SettingsActivity.this.getSharedPreferences(SettingsActivity.this.getPackageName(), MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();	        	        
				editor.putBoolean(CONFIG.PREF_FIELD_AUTHENTICATED, false);	
				editor.putString(CONFIG.PREF_FIELD_DISPLAY_NAME, "");
				editor.putString(CONFIG.PREF_FIELD_SUBSCRIPTION_NAME, "");
				editor.putString(CONFIG.PREF_FIELD_CHANGE_PASSWORD, "");
				editor.putString(CONFIG.PREF_FIELD_ACCESS_TO_DB, "");	
				editor.putString("email", CONFIG.TRAIL_EMAIL_ADDR);
				editor.commit();
				
				// Switch to WaitActivity with "switch_to_home" set, then close this screen.
				Intent intent = new Intent(SettingsActivity.this.mInstance, WaitActivity.class);
        		intent.putExtra("time_to_last", TIME_TO_WAIT);
        		intent.putExtra("switch_to_home", true); 
				SettingsActivity.this.mInstance.startActivity(intent);
				
				
				// If the service has not connected yet, logout and download cancelling are skipped
				// and only the preferences are reset.
				if(SettingsActivity.this.mService != null) {
					SettingsActivity.this.mService.logout();
					SettingsActivity.this.mService.cancelAllDownloading();
				}
				SettingsActivity.this.finish();
			}			
		});
		
		this.addListenrForAutoDelete();
		
		// Switch setting
		SharedPreferences preferences = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
		// Empty defaults leave the labels blank when nobody is logged in.
		String login_name = preferences.getString(CONFIG.PREF_FIELD_DISPLAY_NAME, "");
		String subscription_name = preferences.getString(CONFIG.PREF_FIELD_SUBSCRIPTION_NAME, "");
		// Wifi-only falls back to a resource default and auto-download to false; the click
		// listeners below use the same defaults.
		boolean isWifiOnly = preferences.getBoolean(CONFIG.ISWIFIONLY, this.getResources().getBoolean(R.bool.default_wifi_only_value));
		boolean isAutoDownload = preferences.getBoolean(CONFIG.ISAUTODOWNLOAD, false);
		
		tv_login_name.setText(login_name);
		tv_subscription_name.setText(subscription_name);
		this.mWifiOnlySwitch.setChecked(isWifiOnly);
		this.mAutoDownloadSwtich.setChecked(isAutoDownload);
		
		this.mWifiOnlySwitch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Flips the stored value instead of reading the switch, so the switch and the
				// preference must start in step: the same default as above.
				boolean isWifiOnly = preferences.getBoolean(CONFIG.ISWIFIONLY, SettingsActivity.this.getResources().getBoolean(R.bool.default_wifi_only_value));
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(CONFIG.ISWIFIONLY, !isWifiOnly);
				editor.commit();
			}
		});
		this.mAutoDownloadSwtich.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				// Inverts the stored value rather than reading the switch, e.g. stored false
				// writes true and calls startAutoDownload.
				boolean isAutoDownload = false;
				if(!preferences.getBoolean(CONFIG.ISAUTODOWNLOAD, false)) {
					isAutoDownload = true;
				}
				SharedPreferences.Editor editor = preferences.edit();			
				editor.putBoolean(CONFIG.ISAUTODOWNLOAD, isAutoDownload);
				editor.commit();
				
				// Without a bound service the preference still changes, but auto-download is not
				// started or stopped now.
				if(SettingsActivity.this.mService != null) {
					if(isAutoDownload) {
						SettingsActivity.this.mService.startAutoDownload();
					} else {
						SettingsActivity.this.mService.stopAutoDownload();
					}
				}
			}
		});
	}
	
	/**
	 * add listener for the Automatic deletion part
	 */
	private void addListenrForAutoDelete() {
		// Nothing is wired if the layout has no auto-delete button.
		if(this.mBtn_Auto_Delete != null) {
			// Automatic deletion setting
			final SharedPreferences preferences = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
			// The stored value is an index into auto_delete_text_map, so it must lie within that
			// array's bounds.
			int type_auto_del = preferences.getInt(CONFIG.PREF_FIELD_AUTO_DELETE_TYPE, this.getResources().getInteger(R.integer.default_auto_download_wifi_only_choice));
			final String[] array_auto_delete = this.getResources().getStringArray(R.array.auto_delete_text_map);		
			this.mBtn_Auto_Delete.setText(array_auto_delete[type_auto_del]);
			
			// The list and popup are built once here and reused on every button click.
			ArrayAdapter<String> adapter_auto_delete = new ArrayAdapter<String>(this, R.layout.list_item_auto_delete, array_auto_delete); 
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view_auto_delete = inflater.inflate(R.layout.list_auto_delete, null);
			ListView listView_auto_delete = (ListView) view_auto_delete.findViewById(R.id.listview_auto_delete);
			listView_auto_delete.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView_auto_delete.setSelector(android.R.drawable.screen_background_light_transparent); 
			listView_auto_delete.setAdapter(adapter_auto_delete);
			
			// Width is a third of the display; height 0 makes generateListWindow use wrap content.
			final PopupWindow autoDeleteWindow =  this.generateListWindow(view_auto_delete, (int)(this.getWindow().getWindowManager().getDefaultDisplay().getWidth() * LIST_SECTION_WIDTH_RATIO), 0);		
			final ListView listView = listView_auto_delete; 
			
			this.mBtn_Auto_Delete.setOnClickListener(new View.OnClickListener(){		
				@Override
				public void onClick(View v) {
					SettingsActivity.this.mBtn_Auto_Delete.startAnimation(((MainApplicatoin)SettingsActivity.this.getApplicationContext()).getNormalClickAnim());					
					autoDeleteWindow.showAsDropDown(v, 0, 0); 
					autoDeleteWindow.update();
					
					// The item listener is set again on each opening, replacing the one set
					// before.
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							view.startAnimation(((MainApplicatoin)SettingsActivity.this.getApplicationContext()).getNormalClickAnim());							
							autoDeleteWindow.dismiss();
							SettingsActivity.this.mBtn_Auto_Delete.setText(array_auto_delete[position]);
							SharedPreferences.Editor editor = preferences.edit();			
							editor.putInt(CONFIG.PREF_FIELD_AUTO_DELETE_TYPE, position);
							editor.commit();
						}
					});
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each time the screen returns while the service is bound, the service's float view is
		// closed.
		if(this.mService != null) {
			this.mService.closeFloatView();
		}		
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if(this.mHomeActivity != null) {
	    	this.mHomeActivity = null;
	    }
	    
	    // Unbinds through the application context, the same context the bind used.
	    this.getApplicationContext().unbindService(mConnection);
	    mBound = false;
	}
	
	/**
	 * create a focusable popup window showing the given view
	 * @param listView	content view of the popup
	 * @param width width of the popup, 0 for wrap content
	 * @param height height of the popup, 0 for wrap content
	 * @return the popup window
	 */
	private PopupWindow generateListWindow(View listView, int width, int height) {
		// Focusable plus outside-touchable with a background drawable lets a touch outside the
		// popup dismiss it.
		PopupWindow listWindow = new PopupWindow(listView);
		listWindow.setTouchable(true);
		listWindow.setContentView(listView);
		listWindow.setFocusable(true);
		listWindow.setOutsideTouchable(true);
		listWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.border));
		// A width or height of 0 means wrap content, not zero size.
		if(width != 0) {
			listWindow.setWidth(width);
		} else {
			listWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		}		
		if(height != 0) {
			listWindow.setHeight(height);
		} else {
			listWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return listWindow;
	}

	/**
	 * Receives the service once bindService in onCreate connects.
	 */
	ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // cast the IBinder and get the DownloadService instance
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            // LocalBinder hands back the service instance running in this process.
            mService = binder.getService();
            mBound = true;            
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
            mService = null;
        }
    };
}
