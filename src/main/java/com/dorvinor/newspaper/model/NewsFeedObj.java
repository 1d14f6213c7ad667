/*
 * Holds one newspaper issue: its identity, files and sizes, download progress, page position and
 * cached thumbnail. It extends Observable, and setNewsFeedState and stateChanged notify observers;
 * other setters do not. Static helpers look up issues by id, filter by state and sort lists newest
 * first. setOrDownloadBitmapForView fills an ImageView from the in-memory thumbnail, then the disk
 * cache, and only then runs the given task. The downloader and thumbnail are transient, so they
 * are null after deserialization and must be rebuilt.
 */
package com.dorvinor.newspaper.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dorvinor.newspaper.activity.HomeActivity;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.util.Downloader;
import com.dorvinor.newspaper.util.FileManager;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

@SuppressWarnings("serial")
public class NewsFeedObj extends Observable implements Serializable {	
	/**
	 * Explicit version id, so serialized objects stay readable as long as it is unchanged.
	 */
	private static final long serialVersionUID = 1025;
	
	public static enum NewsFeedState {notAvailable, available, authenticating, downloading, pauseDownload, queuedDownload, unzipping, goodToRead, checking}
	public static enum Event {normal, click, notify, error, block}

	public int pagesCount = 0;
	public int downloadProgress = 0;
	/**
	 * Every new object starts as notAvailable, the state that updateStateOfObj forwards to the
	 * service.
	 */
	public NewsFeedState newsFeedState = NewsFeedState.notAvailable;
	public Event newsFeedEvent = Event.normal;
	
	public String itemThumbPath = null;
	public String itemFileSize = null;
	public int idx = 0;
	public String date = null;
	public String displayDate = null;
	public String id = null;
	public String url = null;
	public String downloadFileName = null;
	public String unzipFilePath = null;
	public String fileKey = null;
	public long fileSizeNum = 0;
	public long finishedFileSizeNum = 0;

	/**
	 * Transient: not serialized, so both are null after reading an object back.
	 */
	transient private Downloader downloader = null;
	transient private Bitmap thumbnail_bm = null;
	private boolean isSpecial = false;
	private boolean isLocked = true;
	private int version = -1;
	private String md5Value = null;
	
	/**
	 * Page numbers start at 1.
	 */
	private int currentPageNum = 1;
	
	/**
	 * Matches by id only via eqaulsTo; a null list or object gives false.
	 */
	public static boolean hasObj(List<NewsFeedObj> objList, NewsFeedObj obj) {
		boolean retVal = false;
		if(objList != null && obj != null) {
			Iterator<NewsFeedObj> iterator = objList.iterator();
			while(iterator.hasNext()) {
				NewsFeedObj eachObj = iterator.next();
				if(eachObj.eqaulsTo(obj)) {
					retVal = true;
					break;
				}
			}
		}
		return retVal;
	}
	
	public static NewsFeedObj getObj(List<NewsFeedObj> objList, String id) {
		NewsFeedObj retVal = null;
		if(objList != null && id != null) {
			for(NewsFeedObj eachObj : objList) {
				// Each element passed in must have a non-null id; the first element with an equal
				// id is returned, or null if none matches.
				if(eachObj.getId().equals(id)) {
					retVal = eachObj;
					break;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Always returns a new list, empty when nothing matches or objList is null.
	 */
	public static List<NewsFeedObj> getObjList(List<NewsFeedObj> objList, NewsFeedState state) {
		List<NewsFeedObj> retList = new ArrayList<NewsFeedObj>();
		if(objList != null) {
			for(NewsFeedObj eachOjb : objList) {
				if(eachOjb.getNewsFeedState() == state) {
					retList.add(eachOjb);
				}
			}
		}
		return retList;
	}
	
	/**
	 * Sorts in place, newest date first.
	 */
	public static void sortObjListByDate(List<NewsFeedObj> objList) {
		if(objList != null) {
			Collections.sort(objList, new NewsFeedObjComparator()); 
		}
	}
	
	public static class NewsFeedObjComparator implements Comparator<NewsFeedObj> {
		@Override
		public int compare(NewsFeedObj lhs, NewsFeedObj rhs) {
			int ret = 0;
			
			try {
				// Dates must be yyyy-MM-dd; rhs is compared to lhs to reverse the order. If lhs is
				// the later day, the result is negative and lhs sorts first.
				Date l_Date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(lhs.getDate());				
				ret = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(rhs.getDate()).compareTo(l_Date);
			} catch (ParseException e) {
				// An unparseable date leaves ret at 0, so that pair counts as equal.
				e.printStackTrace();
			}
			return ret;
		}
	};
	/**
	 * setChanged must come first; without it Observable's notifyObservers does nothing.
	 */
	public void stateChanged() {
		this.setChanged();
		this.notifyObservers();
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDownloadFileName() {
		return downloadFileName;
	}

	public void setDownloadFileName(String downloadFileName) {
		this.downloadFileName = downloadFileName;
	}

	public String getUnzipFilePath() {
		return unzipFilePath;
	}

	public void setUnzipFilePath(String unzipFilePath) {
		this.unzipFilePath = unzipFilePath;
	}

	

	public long getFileSizeNum() {
		return fileSizeNum;
	}

	public void setFileSizeNum(long fileSizeNum) {
		this.fileSizeNum = fileSizeNum;
	}

	public long getFinishedFileSizeNum() {
		return finishedFileSizeNum;
	}

	public void setFinishedFileSizeNum(long finishedFileSizeNum) {
		this.finishedFileSizeNum = finishedFileSizeNum;
	}

	public int getPagesCount() {
		return pagesCount;
	}

	public void setPagesCount(int pagesCount) {
		this.pagesCount = pagesCount;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}
	public NewsFeedState getNewsFeedState() {
		return newsFeedState;
	}

	public void setNewsFeedState(NewsFeedState newsFeedState) {
		this.newsFeedState = newsFeedState;
		this.stateChanged();
	}

	

	public String getItemFileSize() {
		return itemFileSize;
	}

	public void setItemFileSize(String itemFileSize) {
		this.itemFileSize = itemFileSize;
	}
	public String getItemThumbPath() {
		return itemThumbPath;
	}

	public void setItemThumbPath(String itemThumbPath) {
		this.itemThumbPath = itemThumbPath;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDisplayDate() {
		return this.displayDate;
	}
	
	public void setDisplayDate(String string) {
		this.displayDate = string;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}
	/**
	 * Compares ids only, and this object's id must be non-null.
	 */
	public boolean eqaulsTo(NewsFeedObj obj) {
		return this.id.equals(obj.id);
	}

	public Downloader getDownloader() {
		return downloader;
	}

	public void setDownloader(Downloader downloader) {
		this.downloader = downloader;
	}

	public String getFileKey() {
		return fileKey;
	}

	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}

	public Bitmap getThumbnail() {
		return thumbnail_bm;
	}

	public void setThumbnail(Bitmap thumbnail_bm) {
		this.thumbnail_bm = thumbnail_bm;
	}

	public boolean isSpecial() {
		return isSpecial;
	}

	public void setSpecial(boolean isSpecial) {
		this.isSpecial = isSpecial;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getMd5Value() {
		return md5Value;
	}

	public void setMd5Value(String md5Value) {
		this.md5Value = md5Value;
	}

	public int getCurrentPageNum() {
		return currentPageNum;
	}

	public void setCurrentPageNum(int curPageNum) {
		this.currentPageNum = curPageNum;
	}

	public static void setOrDownloadBitmapForView(ImageView imgView, AsyncTask task, NewsFeedObj newsFeedObj) {
		if(imgView != null && newsFeedObj != null) {
			Bitmap thumbnailBm = null;
			if(newsFeedObj.getThumbnail() != null) {
				thumbnailBm = newsFeedObj.getThumbnail();
			} else {
				// A cached file is decoded and stored on the object; if decoding yields null, the
				// object keeps a null thumbnail and the task below runs.
				File imgFile = FileManager.getImgCache(newsFeedObj.getId());
				if(imgFile != null) {
					thumbnailBm = BitmapFactory.decodeFile(imgFile.getPath());
					newsFeedObj.setThumbnail(thumbnailBm);						
				}
			}
			if(thumbnailBm != null) {
				imgView.setImageBitmap(thumbnailBm);
				updateStateOfObj(newsFeedObj);
			} else {
				String[] taskParam = {newsFeedObj.getItemThumbPath()};
				// The task receives the thumbnail path as its single parameter; an AsyncTask may
				// be executed only once, so each call needs a fresh task.
				task.execute(taskParam);
			}
		}
	}
	
	/**
	 * A notAvailable issue is sent to the service as a notify request when HomeActivity and its
	 * service exist; otherwise observers are notified directly.
	 */
	public static void updateStateOfObj(NewsFeedObj newsFeedObj) {
		if(newsFeedObj != null) {
			if(newsFeedObj.getNewsFeedState() == NewsFeedState.notAvailable && HomeActivity.getInstance() != null && HomeActivity.getInstance().getService() != null) {
				HomeActivity.getInstance().getService().requestChange(newsFeedObj, DownloadService.RequestEvent.notify);
			} else {
				newsFeedObj.stateChanged();
			}			
		}	
	}
}
