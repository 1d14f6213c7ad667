package com.dorvinor.newspaper.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.activity.HomeActivity;
import com.dorvinor.newspaper.activity.MainPDFActivity;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.NewsFeedObj.NewsFeedState;
import com.dorvinor.newspaper.task.BaseTask;
import com.dorvinor.newspaper.util.Downloader;
import com.dorvinor.newspaper.util.FileManager;
import com.dorvinor.newspaper.util.LOG;
import com.dorvinor.newspaper.util.LocalPersistence;
import com.dorvinor.newspaper.view.SearchListDecor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * The service behind every screen: it keeps the feed of editions and their states (saved in
 * CONFIG.DOWNLOAD_INFO_FILE), talks to the edition server through the tasks the subclass makes,
 * downloads one edition at a time (the others queue), unzips them into FileManager.getArchiveDir()
 * + key, refreshes, auto downloads and auto deletes on a timer and shows its dialogs over the
 * activity in front. Everything but the download threads runs on the main thread.
 */
public abstract class DownloadService extends Service {
	protected static final String TAG = "DownloadService";
	private static final long DAY = 24L * 60 * 60 * 1000;

	public static enum RequestEvent {click, notify, delete, error}

	public class LocalBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	protected static DownloadService mInstance = null;
	protected String mDeviceId = null;
	/** the stored address, the trial address when signed out */
	protected String mEmail = null;

	private final IBinder mBinder = new LocalBinder();
	private List<NewsFeedObj> mNewsFeedObjList = new ArrayList<NewsFeedObj>();
	private List<NewsFeedObj> mStoredNewsFeed = new ArrayList<NewsFeedObj>();
	private Handler mHandler = null;

	/** refreshes the feed (an auto download follows it) every CONFIG.AUTO_REFRESH_INTERVAL */
	private final Runnable mAutoRefreshTask = new Runnable() {
		@Override
		public void run() {
			startRefresh();
			mHandler.postDelayed(this, CONFIG.AUTO_REFRESH_INTERVAL);
		}
	};

	private final Runnable mAutoDownloadTask = new Runnable() {
		@Override
		public void run() {
			autoDownload();
		}
	};

	private final Runnable mAutoDeleteTask = new Runnable() {
		@Override
		public void run() {
			autoDelete();
			mHandler.postDelayed(this, CONFIG.AUTO_DELETE_INTERVAL);
		}
	};

	public abstract void startRefresh();

	public abstract void startRetrieve(NewsFeedObj newsFeedObj, BaseTask task);

	public abstract void requestChange(NewsFeedObj newsFeedObj, RequestEvent event);

	protected abstract BaseTask getStartDownloadTask(NewsFeedObj newsFeedObj);

	protected abstract BaseTask getResumeDownloadTask(NewsFeedObj newsFeedObj);

	protected abstract BaseTask getLoginTask(Activity context);

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				onDownloaderMessage(msg);
				return true;
			}
		});

		SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		mEmail = prefs.getBoolean(CONFIG.PREF_FIELD_AUTHENTICATED, false) ? prefs.getString("email", CONFIG.TRAIL_EMAIL_ADDR) : CONFIG.TRAIL_EMAIL_ADDR;
		mDeviceId = CONFIG.getDeviceId(this);

		List<Object> storedList = LocalPersistence.readListFromFile(this, CONFIG.DOWNLOAD_INFO_FILE);
		if(storedList != null) {
			for(Object obj : storedList) {
				NewsFeedObj newsFeedObj = (NewsFeedObj) obj;
				restoreState(newsFeedObj);
				mStoredNewsFeed.add(newsFeedObj);
			}
		}
		mNewsFeedObjList.addAll(mStoredNewsFeed);
		NewsFeedObj.sortObjListByDate(mNewsFeedObjList);
	}

	/**
	 * a state that was left in the middle of some work: a download becomes paused when a part of
	 * its zip is there, available else; a version check has its edition in place
	 */
	private void restoreState(NewsFeedObj newsFeedObj) {
		switch(newsFeedObj.getNewsFeedState()) {
		case authenticating:
		case downloading:
		case queuedDownload:
		case unzipping:
			boolean hasZip = new File(FileManager.getZipPath(newsFeedObj.getId())).length() > 0;
			newsFeedObj.newsFeedState = hasZip ? NewsFeedState.pauseDownload : NewsFeedState.available;
			break;
		case checking:
			newsFeedObj.newsFeedState = NewsFeedState.goodToRead;
			break;
		default:
			break;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		stopTimers();
		for(NewsFeedObj obj : getAllObjs()) {
			if(obj.getDownloader() != null) {
				obj.getDownloader().pause();
				obj.setDownloader(null);
			}
		}
		saveDownloadInfo();
		if(mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
	}

	/** the editions of the feed, newest first */
	public List<NewsFeedObj> getNewsFeedObjList() {
		return mNewsFeedObjList;
	}

	/** the editions kept in CONFIG.DOWNLOAD_INFO_FILE: those of the feed and those on the device */
	public List<NewsFeedObj> getStoredNewsFeed() {
		return mStoredNewsFeed;
	}

	/** the feed and the stored editions, each once */
	private List<NewsFeedObj> getAllObjs() {
		List<NewsFeedObj> all = new ArrayList<NewsFeedObj>(mNewsFeedObjList);
		for(NewsFeedObj obj : mStoredNewsFeed) {
			if(!all.contains(obj)) {
				all.add(obj);
			}
		}
		return all;
	}

	private NewsFeedObj findObj(String id) {
		NewsFeedObj obj = NewsFeedObj.getObj(mNewsFeedObjList, id);
		return obj != null ? obj : NewsFeedObj.getObj(mStoredNewsFeed, id);
	}

	/**
	 * keeps the feed and the editions that have files on the device in CONFIG.DOWNLOAD_INFO_FILE
	 */
	public synchronized void saveDownloadInfo() {
		List<NewsFeedObj> toStore = new ArrayList<NewsFeedObj>();
		for(NewsFeedObj obj : getAllObjs()) {
			NewsFeedState state = obj.getNewsFeedState();
			if(mNewsFeedObjList.contains(obj) || (state != NewsFeedState.available && state != NewsFeedState.notAvailable)) {
				toStore.add(obj);
			}
		}
		mStoredNewsFeed = toStore;
		LocalPersistence.writeObjectToFile(this, new ArrayList<NewsFeedObj>(toStore), CONFIG.DOWNLOAD_INFO_FILE);
	}

	public void startRefresh(String payload, BaseTask task) {
		task.execute(payload);
	}

	/**
	 * takes the new feed, keeping the known editions (their objects, states, files, and the
	 * version and MD5 they were downloaded with) and sorts it newest first
	 */
	public synchronized void refreshNewFeedList(List<NewsFeedObj> newList) {
		List<NewsFeedObj> merged = new ArrayList<NewsFeedObj>();
		for(NewsFeedObj item : newList) {
			NewsFeedObj old = findObj(item.getId());
			if(old == null) {
				merged.add(item);
				continue;
			}
			old.setIdx(item.getIdx());
			old.setItemThumbPath(item.getItemThumbPath());
			old.setPagesCount(item.getPagesCount());
			old.setDisplayDate(item.getDisplayDate());
			old.setDate(item.getDate());
			old.setLocked(item.isLocked());
			if(old.getNewsFeedState() == NewsFeedState.notAvailable || old.getNewsFeedState() == NewsFeedState.available) {
				old.setVersion(item.getVersion());
				old.setMd5Value(item.getMd5Value());
			}
			merged.add(old);
		}
		NewsFeedObj.sortObjListByDate(merged);
		mNewsFeedObjList = merged;
		saveDownloadInfo();
	}

	/**
	 * tells the screens that the feed was refreshed; after a good refresh the newest edition is
	 * auto downloaded when that is on
	 */
	public void sendRefreshBroadCast(boolean success) {
		Intent intent = new Intent(getString(R.string.action_refresh_newsfeed));
		intent.putExtra(CONFIG.IS_REFRESH_SUCCESS, success);
		getApplicationContext().sendBroadcast(intent);
		if(success) {
			autoDownload();
		}
	}

	public void requestChange(String id, RequestEvent event) {
		requestChange(findObj(id), event);
	}

	/**
	 * starts the download of the zip the server named, from its beginning
	 */
	public void startDownload(NewsFeedObj newsFeedObj, JSONObject json, String resultKey) {
		if(!isRetrieved(newsFeedObj, json, resultKey)) {
			newsFeedObj.setNewsFeedState(NewsFeedState.available);
			return;
		}
		new File(FileManager.getZipPath(newsFeedObj.getId())).delete();
		startOrQueue(newsFeedObj);
	}

	/**
	 * goes on with the download of the zip the server named, from what is there
	 */
	public void resumeDownload(NewsFeedObj newsFeedObj, JSONObject json, String resultKey) {
		if(!isRetrieved(newsFeedObj, json, resultKey)) {
			newsFeedObj.setNewsFeedState(NewsFeedState.pauseDownload);
			startNextQueued();
			return;
		}
		startOrQueue(newsFeedObj);
	}

	private boolean isRetrieved(NewsFeedObj newsFeedObj, JSONObject json, String resultKey) {
		return json != null && json.optInt(resultKey) == CONFIG.JSON_RESULT_OK && newsFeedObj.getUrl() != null;
	}

	/** one download at a time: the edition waits in the queue while another downloads */
	private void startOrQueue(NewsFeedObj newsFeedObj) {
		if(newsFeedObj.getNewsFeedState() == NewsFeedState.downloading) {
			return;
		}
		for(NewsFeedObj other : getAllObjs()) {
			if(other != newsFeedObj && other.getNewsFeedState() == NewsFeedState.downloading) {
				newsFeedObj.setNewsFeedState(NewsFeedState.queuedDownload);
				return;
			}
		}
		String zipPath = FileManager.getZipPath(newsFeedObj.getId());
		Downloader downloader = new Downloader(newsFeedObj.getUrl(), zipPath, mHandler);
		newsFeedObj.setDownloadFileName(zipPath);
		newsFeedObj.setDownloader(downloader);
		newsFeedObj.setNewsFeedState(NewsFeedState.downloading);
		downloader.start();
	}

	private void startNextQueued() {
		List<NewsFeedObj> all = getAllObjs();
		if(NewsFeedObj.getObjList(all, NewsFeedState.downloading).isEmpty()) {
			List<NewsFeedObj> queued = NewsFeedObj.getObjList(all, NewsFeedState.queuedDownload);
			if(!queued.isEmpty()) {
				requestChange(queued.get(0), RequestEvent.notify);
			}
		}
	}

	/**
	 * a step of a Downloader: progress goes into its edition; a stop or the end is handed to
	 * requestChange as a notify, then the next queued edition starts
	 */
	private void onDownloaderMessage(Message msg) {
		Downloader downloader = (Downloader) msg.obj;
		NewsFeedObj newsFeedObj = null;
		for(NewsFeedObj obj : getAllObjs()) {
			if(obj.getDownloader() == downloader) {
				newsFeedObj = obj;
			}
		}
		if(newsFeedObj == null) {
			return;
		}
		newsFeedObj.setDownloadProgress(msg.arg1);
		newsFeedObj.setFileSizeNum(downloader.getFileSize());
		newsFeedObj.setFinishedFileSizeNum(downloader.getFinishedSize());
		if(downloader.getFileSize() > 0) {
			newsFeedObj.setItemFileSize(String.format(Locale.ENGLISH, "%.1f MB", downloader.getFileSize() / 1048576.0));
		}
		boolean isDownloading = newsFeedObj.getNewsFeedState() == NewsFeedState.downloading;
		if(msg.what == Downloader.DOWNLOADING) {
			if(isDownloading) {
				newsFeedObj.stateChanged();
			}
		} else {
			if(isDownloading) {
				requestChange(newsFeedObj, RequestEvent.notify);
			}
			if(msg.what != Downloader.CANCELLED) {
				startNextQueued();
			}
		}
	}

	public void pauseDownload(String id) {
		NewsFeedObj newsFeedObj = findObj(id);
		if(newsFeedObj != null && newsFeedObj.getDownloader() != null) {
			newsFeedObj.getDownloader().pause();
		}
	}

	/**
	 * stops every download and drops what they fetched
	 */
	public void cancelAllDownloading() {
		for(NewsFeedObj obj : getAllObjs()) {
			if(obj.getDownloader() != null) {
				obj.getDownloader().cancel();
				obj.setDownloader(null);
			}
			NewsFeedState state = obj.getNewsFeedState();
			if(state == NewsFeedState.authenticating || state == NewsFeedState.downloading
					|| state == NewsFeedState.pauseDownload || state == NewsFeedState.queuedDownload) {
				new File(FileManager.getZipPath(obj.getId())).delete();
				obj.setNewsFeedState(NewsFeedState.available);
			}
		}
		saveDownloadInfo();
	}

	/**
	 * whether the downloaded zip has the MD5 the feed gave for the edition
	 */
	public boolean checkMD5ForZip(NewsFeedObj newsFeedObj) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(FileManager.getZipPath(newsFeedObj.getId()));
			byte[] buffer = new byte[16 * 1024];
			int count;
			while((count = in.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
			in.close();
			StringBuilder hex = new StringBuilder();
			for(byte b : digest.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString().equalsIgnoreCase(newsFeedObj.getMd5Value());
		} catch (Exception e) {
			LOG.e(TAG, "Can not check the zip of %s: %s", newsFeedObj.getId(), e);
			return false;
		}
	}

	/**
	 * unzips the downloaded edition into FileManager.getArchiveDir() + key on a thread, then the
	 * edition is good to read (available again when the zip can't be read)
	 */
	protected synchronized void finishDownload(final NewsFeedObj newsFeedObj) {
		final String key = newsFeedObj.getId();
		newsFeedObj.setDownloader(null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean unzipped = unzip(FileManager.getZipPath(key), FileManager.getArchiveDir() + key + "/");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						new File(FileManager.getZipPath(key)).delete();
						if(unzipped) {
							newsFeedObj.setFileKey(key);
							newsFeedObj.setNewsFeedState(NewsFeedState.goodToRead);
						} else {
							FileManager.deleteEdition(key);
							newsFeedObj.setNewsFeedState(NewsFeedState.available);
						}
						saveDownloadInfo();
					}
				});
			}
		}).start();
	}

	private static boolean unzip(String zipPath, String targetDir) {
		FileManager.deleteFile(new File(targetDir));
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
			byte[] buffer = new byte[16 * 1024];
			ZipEntry entry;
			while((entry = in.getNextEntry()) != null) {
				File file = new File(targetDir + entry.getName());
				if(entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				int count;
				while((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				out.close();
			}
			in.close();
			return true;
		} catch (Exception e) {
			LOG.e(TAG, "Can not unzip %s: %s", zipPath, e);
			return false;
		}
	}

	/**
	 * opens the edition in the reader at its saved page
	 */
	public void startToRead(NewsFeedObj newsFeedObj) {
		Intent intent = new Intent(this, MainPDFActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(MainPDFActivity.FILE_KEY, newsFeedObj.getFileKey());
		intent.putExtra(MainPDFActivity.NEWSFEED_ID, newsFeedObj.getId());
		intent.putExtra(MainPDFActivity.DATEINFO, newsFeedObj.getDisplayDate());
		intent.putExtra(MainPDFActivity.PAGENUM, newsFeedObj.getCurrentPageNum());
		startActivity(intent);
	}

	public void requestLogin(String email, String password, String deviceId, Activity activity) {
		JSONObject json = new JSONObject();
		try {
			json.put(CONFIG.JSON_PARAM_EMAIL, email);
			json.put(CONFIG.JSON_PARAM_PASSWORD, password);
			json.put(CONFIG.JSON_PARAM_DEVICE_ID, deviceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		getLoginTask(activity).execute(json);
	}

	/**
	 * back to the trial address; the feed is refreshed for it
	 */
	public void logout() {
		mEmail = CONFIG.TRAIL_EMAIL_ADDR;
		startRefresh();
	}

	/**
	 * starts the timers: a refresh now and every CONFIG.AUTO_REFRESH_INTERVAL (each followed by
	 * an auto download), an auto delete now and every CONFIG.AUTO_DELETE_INTERVAL
	 */
	public void startAutoDownload() {
		stopTimers();
		mHandler.post(mAutoRefreshTask);
		mHandler.post(mAutoDeleteTask);
	}

	/** stops the auto download only; the refresh and the auto delete go on */
	public void stopAutoDownload() {
		mHandler.removeCallbacks(mAutoDownloadTask);
	}

	private void stopTimers() {
		mHandler.removeCallbacks(mAutoRefreshTask);
		mHandler.removeCallbacks(mAutoDownloadTask);
		mHandler.removeCallbacks(mAutoDeleteTask);
	}

	/**
	 * downloads the newest edition when auto download is on and the network allows it (Wi-Fi
	 * only when so set); else tries again after CONFIG.AUTO_DOWNLOAD_RETRY_TIME
	 */
	private void autoDownload() {
		mHandler.removeCallbacks(mAutoDownloadTask);
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		if(!prefs.getBoolean(CONFIG.ISAUTODOWNLOAD, false) || mNewsFeedObjList.isEmpty()) {
			return;
		}
		boolean wifiOnly = prefs.getBoolean(CONFIG.ISWIFIONLY, getResources().getBoolean(R.bool.default_wifi_only_value));
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if(info == null || !info.isConnected() || (wifiOnly && info.getType() != ConnectivityManager.TYPE_WIFI)) {
			mHandler.postDelayed(mAutoDownloadTask, CONFIG.AUTO_DOWNLOAD_RETRY_TIME);
			return;
		}
		NewsFeedObj newest = mNewsFeedObjList.get(0);
		if(newest.isLocked()) {
			return;
		}
		if(newest.getNewsFeedState() == NewsFeedState.notAvailable) {
			requestChange(newest, RequestEvent.notify);
		}
		if(newest.getNewsFeedState() == NewsFeedState.available) {
			requestChange(newest, RequestEvent.click);
		}
	}

	/**
	 * deletes the editions on the device whose date is older than the period chosen in settings
	 */
	private void autoDelete() {
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		int type = prefs.getInt(CONFIG.PREF_FIELD_AUTO_DELETE_TYPE, getResources().getInteger(R.integer.default_auto_download_wifi_only_choice));
		int days = getResources().getIntArray(R.array.auto_delete_time_map)[type];
		if(days <= 0) {
			return;
		}
		long limit = System.currentTimeMillis() - days * DAY;
		boolean deleted = false;
		for(NewsFeedObj obj : getAllObjs()) {
			try {
				if(obj.getNewsFeedState() == NewsFeedState.goodToRead
						&& new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(obj.getDate()).getTime() < limit) {
					FileManager.deleteEdition(obj.getFileKey());
					obj.setNewsFeedState(NewsFeedState.available);
					deleted = true;
				}
			} catch (Exception e) {
				LOG.e(TAG, "No date for %s: %s", obj.getId(), e);
			}
		}
		if(deleted) {
			saveDownloadInfo();
		}
	}

	/**
	 * closes the floating search-result window when it shows
	 */
	public void closeFloatView() {
		SearchListDecor.getInstance().closeFloatView();
	}

	/** the activity the dialogs show over */
	private Activity getFrontActivity() {
		Activity activity = ((MainApplicatoin) getApplication()).getFrontActivity();
		return activity != null ? activity : HomeActivity.getInstance();
	}

	/**
	 * a dialog over the activity in front; a button whose label is null is left out
	 */
	public void showDialog(String title, String message,
			String positiveLabel, DialogInterface.OnClickListener positiveListener,
			String negativeLabel, DialogInterface.OnClickListener negativeListener,
			String neutralLabel, DialogInterface.OnClickListener neutralListener) {
		Activity activity = getFrontActivity();
		if(activity == null) {
			LOG.d(TAG, "No screen for the dialog %s: %s", title, message);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
		if(positiveLabel != null) {
			builder.setPositiveButton(positiveLabel, positiveListener);
		}
		if(negativeLabel != null) {
			builder.setNegativeButton(negativeLabel, negativeListener);
		}
		if(neutralLabel != null) {
			builder.setNeutralButton(neutralLabel, neutralListener);
		}
		builder.create().show();
	}

	public void showNoInternetDialog() {
		showDialog(getString(R.string.title_no_internet_conn), getString(R.string.text_no_internet_conn),
				getString(R.string.btn_ok), null, null, null, null, null);
	}

	public void showServerDownErrorDialog() {
		showDialog(getString(R.string.title_server_down), getString(R.string.text_server_down_error),
				getString(R.string.btn_ok), null, null, null, null, null);
	}

	/**
	 * the error the server answered (result 0); its button opens the server's URL when it gives one
	 */
	public void remindError(JSONObject json) {
		final String url = json.optString(CONFIG.JSON_PARAM_BUTTON_URL);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(url.length() > 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		};
		showDialog(json.optString(CONFIG.JSON_PARAM_ERROR_HEADING, getString(R.string.title_warning)),
				json.optString(CONFIG.JSON_PARAM_ERROR),
				json.optString(CONFIG.JSON_PARAM_BUTTON_LABEL, getString(R.string.btn_ok)), listener,
				null, null, null, null);
	}
}
