/*
 * Moves each news-feed issue through a state machine, building JSON request bodies and choosing
 * which background task to run for each state. requestChange is the hub: a click, notify, delete
 * or error event on an issue, handled under a lock on that issue, changes its NewsFeedState and
 * may start a network check. That check can start a retrieve task whose onPostExecute fills in the
 * issue's url and version, then hands over to the base class to start, resume or finish the
 * download, or calls requestChange again after a version check. startRefresh posts device and
 * login details to fetch the issue list, sized by the stored authenticated flag, and LoginTask
 * sets that flag and the stored profile before it triggers a refresh. Failures end in dialogs
 * shown through the base class.
 */
package com.dorvinor.newspaper.odt.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.activity.WaitActivity;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.NewsFeedObj.NewsFeedState;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.task.BaseTask;
import com.dorvinor.newspaper.task.JSonRequestTask;
import com.dorvinor.newspaper.task.NetworkCheckTask;
import com.dorvinor.newspaper.task.StringRequestTask;
import com.dorvinor.newspaper.util.Downloader;
import com.dorvinor.newspaper.util.FileManager;
import com.dorvinor.newspaper.util.LOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ODTDownloadService extends DownloadService {
	
	protected final static String REQUEST_FORM_NAME = "";
	
	/**
	 * Sends the device id, the stored email and the issue id to the given task as one JSON string;
	 * a JSONException only prints its trace, so the task still runs with whatever fields were put
	 * before it.
	 */
	@Override
	public void startRetrieve(NewsFeedObj newsFeedObj, BaseTask task) {
		JSONObject json = new JSONObject();
		try {
			json.put("deviceid", mDeviceId);
			json.put("email", mEmail);
			json.put("id", newsFeedObj.getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		task.execute(json.toString());
	}

	/**
	 * Synchronized on the service, so concurrent callers build and hand off their refresh requests
	 * one at a time.
	 */
	@Override
	public synchronized void startRefresh() {
		JSONObject json = new JSONObject();
		
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		boolean authenticated = prefs.getBoolean(CONFIG.PREF_FIELD_AUTHENTICATED, false);
		
		// A user who was never stored as authenticated asks for the trial number of issues,
		// because the flag defaults to false; an authenticated user asks for the home number.
		int maxissues = CONFIG.DEFAULT_TRIAL_NEWSFEED_NUM;
		if(authenticated) 
			maxissues = CONFIG.DEFAULT_HOME_NEWSFEED_NUM;
		
		try {
			json.put("deviceid", mDeviceId);
			json.put("email", mEmail);
			json.put("appver", CONFIG.APPVER);
			json.put("osver", Build.VERSION.RELEASE);
			// maxissues is sent as a string, not a JSON number.
			json.put("maxissues", String.valueOf(maxissues));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		BaseTask task = new RefreshNewsFeedTask();
		startRefresh(json.toString(), task);
	}
	
	/**
	 * These factories are used by requestChange below to pick the task for a fresh or a resumed
	 * download.
	 */
	@Override
	protected BaseTask getStartDownloadTask(NewsFeedObj newsFeedObj) {
		return new StartDownloadTask(newsFeedObj);
	}
	
	@Override
	protected BaseTask getResumeDownloadTask(NewsFeedObj newsFeedObj) {
		return new ResumeDownloadTask(newsFeedObj);
	}
	
	@Override
	protected BaseTask getLoginTask(Activity context) {
		return new LoginTask(context);
	}
	
	/**
	 * A null issue is ignored. State reads and writes below happen while holding the issue's
	 * monitor, so two events on the same issue do not interleave here; the network-check callbacks
	 * run later, outside that lock.
	 */
	@Override
	public void requestChange(final NewsFeedObj opNewsFeedObj, RequestEvent event) {
		if(opNewsFeedObj == null) {
			return;
		}
			
		synchronized(opNewsFeedObj) {
			NewsFeedState state = opNewsFeedObj.getNewsFeedState();
			switch(state) {

			// notAvailable only advances to available, whatever the event.
			case notAvailable:
				opNewsFeedObj.setNewsFeedState(NewsFeedState.available);
				break;
			case available: {
				// An unlocked issue moves to authenticating at once, so a second click no longer
				// finds it available. The download starts only if the network check passes;
				// otherwise the issue returns to available. A locked issue only shows the access
				// dialog.
				if (!opNewsFeedObj.isLocked())
					
				{
					opNewsFeedObj.setNewsFeedState(NewsFeedState.authenticating);
					NetworkCheckTask task = new NetworkCheckTask(this) {
						@Override
						protected void onPostExecute(Boolean networkOK) {
							if(networkOK) {
								BaseTask retrieveIssueTask = getStartDownloadTask(opNewsFeedObj);
								startRetrieve(opNewsFeedObj, retrieveIssueTask);
							} else {
								opNewsFeedObj.setNewsFeedState(NewsFeedState.available);
								showNoInternetDialog();
							}
						}
					};
					task.execute(true);
					
				} else {
					showEditionLockedDialog();
				}
				
				break;
			}
			case downloading: {
				Downloader downloader = opNewsFeedObj.getDownloader();
				// With no downloader attached the state is left unchanged, and a notify while the
				// download is neither failed, paused nor finished also changes nothing.
				if(downloader != null) {
					// A failed or paused download on notify, or any click, pauses; a finished one is unzipped
					if((event == RequestEvent.notify && 
							(downloader.getState() == Downloader.FAILED || downloader.getState() == Downloader.PAUSED)) ||
						(event == RequestEvent.click)) {
						opNewsFeedObj.setNewsFeedState(NewsFeedState.pauseDownload);
						pauseDownload(opNewsFeedObj.getId());
					} else if(downloader.getState() == Downloader.FINISHED) {
						opNewsFeedObj.setNewsFeedState(NewsFeedState.unzipping);
						finishDownload(opNewsFeedObj);
					}
				}
				
				break;
			}
			// Any event on a paused issue tries to resume it through the resume task; without
			// network it goes back to pauseDownload.
			case pauseDownload: {
				opNewsFeedObj.setNewsFeedState(NewsFeedState.authenticating);
				NetworkCheckTask task = new NetworkCheckTask(this) {
					@Override
					protected void onPostExecute(Boolean networkOK) {
						if(networkOK) {
							BaseTask retrieveIssueTask = getResumeDownloadTask(opNewsFeedObj);
							startRetrieve(opNewsFeedObj, retrieveIssueTask);
						} else {
							opNewsFeedObj.setNewsFeedState(NewsFeedState.pauseDownload);
							showNoInternetDialog();
						}
					}
				};
				task.execute(true);
				
				break;
			}
			// Queued issues react only to notify and start through the resume task; unlike the
			// paused case, the state is not changed first and is not restored when the network is
			// down.
			case queuedDownload: {
				if(event == RequestEvent.notify) {
					NetworkCheckTask task = new NetworkCheckTask(this) {
						@Override
						protected void onPostExecute(Boolean networkOK) {
							if(networkOK) {
								BaseTask retrieveIssueTask = getResumeDownloadTask(opNewsFeedObj);
								startRetrieve(opNewsFeedObj, retrieveIssueTask);
							} else {
								showNoInternetDialog();
							}
						}
					};
					task.execute(true);
					
				}
				
				break;
			}
			// A click opens an unlocked, downloaded issue only after checkVersion; delete removes
			// the edition files, resets the issue to available and saves the download info.
			case goodToRead:
				if(event == RequestEvent.click) {
					if (opNewsFeedObj.isLocked()){
						showEditionLockedDialog();
					}else{
						checkVersion(opNewsFeedObj);
					}
				} else if(event == RequestEvent.delete) {
					FileManager.deleteEdition(opNewsFeedObj.getFileKey());
					opNewsFeedObj.setNewsFeedState(NewsFeedState.available);
					saveDownloadInfo();
				}
				break;
			// checking is entered by checkVersion and left when CheckVersionTask calls back:
			// notify opens the issue and marks it goodToRead, while error deletes the stale files,
			// shows the version dialog and makes the issue available for download again.
			case checking:
				if(event == RequestEvent.notify) {
					startToRead(opNewsFeedObj);

					opNewsFeedObj.setNewsFeedState(NewsFeedState.goodToRead);
				} else if(event == RequestEvent.error) {
					FileManager.deleteEdition(opNewsFeedObj.getFileKey());
					showVersionErrorDialog(opNewsFeedObj.getDisplayDate());
					
					opNewsFeedObj.setNewsFeedState(NewsFeedState.available);
					saveDownloadInfo();
				}
				
				break;
			default:
				break;
			}
			
			// Observers are notified once per call, and only when the issue was marked changed.
			if(opNewsFeedObj.hasChanged()) {
				opNewsFeedObj.notifyObservers();
			}
		}
	}
	
	/**
	 * Setting checking before the request means further clicks land in the checking case, which
	 * ignores clicks, instead of starting another check.
	 */
	private void checkVersion(final NewsFeedObj opNewsFeedObj) {
		opNewsFeedObj.setNewsFeedState(NewsFeedState.checking);
		
		CheckVersionTask retrieveIssueTask = new CheckVersionTask(opNewsFeedObj);
		startRetrieve(opNewsFeedObj, retrieveIssueTask);
	}
	
	/**
	 * Only a zip that passes checkMD5ForZip is handed to the base class; on a mismatch a dialog is
	 * shown and the issue, which requestChange had set to unzipping, goes back to available so it
	 * can be downloaded again.
	 */
	@Override
	protected synchronized void finishDownload(NewsFeedObj opNewsFeedObj) {
		boolean valid = checkMD5ForZip(opNewsFeedObj);
		if(valid) {			
			super.finishDownload(opNewsFeedObj);
		} else {
			showMD5ErrorDialog(opNewsFeedObj.getDisplayDate());
			
			opNewsFeedObj.setNewsFeedState(NewsFeedState.available);
		}
	}
	
	/**
	 * Runs the shared reply handling first, so the issue's url and version are set before the
	 * reply and its result key go to resumeDownload.
	 */
	private class ResumeDownloadTask extends RetrieveIssueTask {
		public ResumeDownloadTask(NewsFeedObj newsFeedObj) {
			super(newsFeedObj);
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			
			resumeDownload(newsFeedObjParam, json, "result");
		}
	}

	/**
	 * Same as the resume task, but the reply goes to startDownload.
	 */
	private class StartDownloadTask extends RetrieveIssueTask {
		public StartDownloadTask(NewsFeedObj newsFeedObj) {
			super(newsFeedObj);
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			
			startDownload(newsFeedObjParam, json, "result");
		}
	}
	
	private class CheckVersionTask extends RetrieveIssueTask {
		public CheckVersionTask(NewsFeedObj newsFeedObj) {
			super(newsFeedObj);

		}
		
		/**
		 * Broadcasts that validation finished, then compares the issue's version before and after
		 * the shared handling stores the server's one. For example, stored 3 and server 4 reports
		 * error, which deletes the local copy. If the reply lacks version, optInt gives 0, so a
		 * stored 3 also counts as changed. A null or non-OK reply leaves the version alone, so the
		 * issue opens as is.
		 */
		@Override
		protected void onPostExecute(JSONObject json) {
			Intent intent = new Intent(getString(R.string.action_validate_version_finish));
			getApplicationContext().sendBroadcast(intent);
			
			int oldVersion = newsFeedObjParam.getVersion();
			super.onPostExecute(json);
			int newVersion = newsFeedObjParam.getVersion();
			if(oldVersion != newVersion) {
				requestChange(newsFeedObjParam, RequestEvent.error);
			} else {
				requestChange(newsFeedObjParam, RequestEvent.notify);
			}
		}
	}
	
	/**
	 * This dialog and the two below use an OK button whose listener does nothing beyond the
	 * dialog's own dismissal.
	 */
	private void showVersionErrorDialog(String displayDate) {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		};
		
		String title = getString(R.string.title_version_updated);
		String message = String.format(getString(R.string.text_version_updated), displayDate);
		showDialog(title, message, getString(R.string.btn_ok), ok, null, null, null, null);
	}
	
	private void showMD5ErrorDialog(String displayDate) {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		};
		
		String title = getString(R.string.title_md5_error);
		String message = String.format(getString(R.string.text_md5_error), displayDate);
		showDialog(title, message, getString(R.string.btn_ok), ok, null, null, null, null);
	}
	
	private void showEditionLockedDialog() {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		};
		
		String title = getString(R.string.title_access_not_allowed);
		String message = getString(R.string.text_access_not_allowed);
		showDialog(title, message, getString(R.string.btn_ok), ok, null, null, null, null);
	}
	
	/**
	 * Shared reply handling for per-issue requests: an OK result stores the file link and version
	 * on the issue, an error result goes to remindError, and a null reply means the server could
	 * not be reached.
	 */
	private class RetrieveIssueTask extends StringRequestTask {
		protected NewsFeedObj newsFeedObjParam = null;
		
		public RetrieveIssueTask(NewsFeedObj newsFeedObj) {
			super(mInstance, CONFIG.REQUEST_TYPE_RETRIEVE_ISSUE);
			
			newsFeedObjParam = newsFeedObj;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			if(json != null) {
				try {
					int result = json.getInt("result");
					if(result == CONFIG.JSON_RESULT_OK) {
						String link = json.getString("file");
						int version = json.optInt("version");
						newsFeedObjParam.setUrl(link);
						newsFeedObjParam.setVersion(version);
					} else if(result == CONFIG.JSON_RESULT_ERROR) {
						remindError(json);
					}
				} catch (JSONException e) {
					// A reply without result or file is only logged, leaving the issue's url and
					// version as they were.
					e.printStackTrace();
					LOG.e("DownloadService", "There is no link information in the JSon object.");
				}
			} else {
				showServerDownErrorDialog();
			}
		}
	}

	/**
	 * Opens the wait screen from the background thread before sending the request, and keeps the
	 * request body so the email can be read back once the server accepts it.
	 */
	private class LoginTask extends JSonRequestTask {
		private Object mJsonParam = null;
		private Activity mContext = null;

		public LoginTask(Activity context) {

			super(mInstance, CONFIG.REQUEST_TYPE_LOGIN);
			mContext = context;
		}

		@Override
		protected JSONObject doInBackground(Object... params) {
			Intent intent = new Intent(getApplicationContext(), WaitActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

			// params[0] must be the JSONObject sent as the login body, since onPostExecute casts
			// it back to read the email.
			mJsonParam = params[0];
			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if(json == null) {
				showServerDownErrorDialog();
			} else {
				// optInt gives 0 for a missing result, so such a reply takes the success branch
				// only if JSON_RESULT_OK is 0.
				if(json.optInt("result") == CONFIG.JSON_RESULT_OK) {
					SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					
					try {
						mEmail = ((JSONObject)mJsonParam).getString("email");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					prefsEditor.putBoolean(CONFIG.PREF_FIELD_AUTHENTICATED, true);
					// the password is not kept on the device; one kept by an older version is removed
					prefsEditor.remove("password");
					prefsEditor.putString("email", mEmail);
					prefsEditor.putString(CONFIG.PREF_FIELD_DISPLAY_NAME, json.optString("displayname"));
					prefsEditor.putString(CONFIG.PREF_FIELD_SUBSCRIPTION_NAME, json.optString("subscriptionname"));
					prefsEditor.putString(CONFIG.PREF_FIELD_CHANGE_PASSWORD, json.optString("changepassword"));
					prefsEditor.putString(CONFIG.PREF_FIELD_ACCESS_TO_DB, json.optString("accessToDb"));
					// commit writes synchronously, so the authenticated flag is stored before
					// startRefresh reads it to pick the larger issue count.
					prefsEditor.commit();
					
					Intent restartIntent = new Intent(getString(R.string.action_restart_home));
					getApplicationContext().sendBroadcast(restartIntent);
					
					startRefresh();
				} else {
					// The failure dialog takes its message and button label from the server reply.
					AlertDialog alertDialog = new AlertDialog.Builder(mContext).
				            setTitle(getString(R.string.title_warning)).
				            setMessage(json.optString("error")).
				            setPositiveButton(json.optString("buttonlabel"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
							}).create();
					alertDialog.show();
				}
			}
			
			// Reached on every path above, so the wait screen is released whether login succeeded,
			// failed or got no reply.
			Intent intent = new Intent(getString(R.string.action_switch_from_wait));
			intent.putExtra("switch_to_home", false);
			getApplicationContext().sendBroadcast(intent);
		}
	}
	
	/**
	 * Rebuilds the issue list from the server reply, giving each issue its position in the issues
	 * array as its index.
	 */
	private class RefreshNewsFeedTask extends StringRequestTask {
		public RefreshNewsFeedTask() {
			super(mInstance, CONFIG.REQUEST_TYPE_RETRIEVE_LATEST);
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			
			if(json == null) {
				showServerDownErrorDialog();
			} else {
				try {
					int result = json.getInt("result");
					if(result == CONFIG.JSON_RESULT_OK) {
						List<NewsFeedObj> tmpNewsFeedList;
					
	
						tmpNewsFeedList = new ArrayList<NewsFeedObj>();
						JSONArray issuesArray = json.getJSONArray("issues");
						
						for(int idx = 0; idx < issuesArray.length(); idx ++) {
							JSONObject issuesObject = issuesArray.getJSONObject(idx);
							JSONObject obj = issuesObject.optJSONObject("issue");
							
							NewsFeedObj item = new NewsFeedObj();
							item.setIdx(idx);
							item.setItemThumbPath(obj.optString("cover"));
							// Numeric fields arrive as strings and are parsed; a missing or
							// non-numeric one, or a missing issue object, throws inside the loop,
							// and the outer catch drops the whole refresh.
							item.setPagesCount(Integer.parseInt(obj.optString("pages")));
							item.setVersion(Integer.parseInt(obj.optString("version")));
							item.setDisplayDate(obj.optString("displaydate"));
							// Only an accessAllowed value of 1 unlocks the issue.
							item.setLocked(Integer.parseInt(obj.optString("accessAllowed")) != 1);
							item.setId(obj.optString("id"));
							// The date is the id after its first underscore, with the remaining
							// underscores turned into hyphens: id "a_b_c" gives "b-c". An id with
							// no underscore is kept whole, because indexOf returns -1.
							item.setDate(item.getId().substring(item.getId().indexOf('_')+1).replace('_', '-'));
							item.setMd5Value(obj.optString("md5"));

							tmpNewsFeedList.add(item);
						}
						
						// The new list is handed over and a refresh broadcast sent before any
						// notice dialog appears.
						refreshNewFeedList(tmpNewsFeedList);
	
						sendRefreshBroadCast(true);
						try {
							// displayBox is optional: when it is absent, getString throws and the
							// empty catch skips the dialog; when it is present, pressing OK sends
							// a second refresh broadcast.
							String displayBox = json.getString("displayBox");
							DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									sendRefreshBroadCast(true);
								}
							};
							showDialog(null, displayBox, getString(R.string.btn_ok), ok, null, null, null, null);
						} catch (JSONException e) {}
					} else if(result == CONFIG.JSON_RESULT_ERROR){
						remindError(json);
					} else {
						// Any other result code only broadcasts a failed refresh.
						sendRefreshBroadCast(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
