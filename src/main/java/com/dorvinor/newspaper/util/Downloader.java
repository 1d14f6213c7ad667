package com.dorvinor.newspaper.util;

import android.os.Handler;
import android.os.Message;

import com.dorvinor.newspaper.network.SMHRestClient;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * Downloads one file on a thread of its own. A file that is already partly there is resumed with
 * an HTTP Range request. Each step is sent to the handler as a Message: what = the state, arg1 =
 * the progress in percent, obj = this downloader.
 */
public class Downloader implements Runnable {
	private static final String TAG = "Downloader";
	private static final int BUFFER_SIZE = 16 * 1024;

	public static final int INIT = 0;
	public static final int DOWNLOADING = 1;
	public static final int PAUSED = 2;
	public static final int FINISHED = 3;
	public static final int CANCELLED = 4;
	public static final int FAILED = 5;

	private final String mUrl;
	private final String mLocalFile;
	private final Handler mHandler;
	private volatile int mState = INIT;
	private long mFileSize = 0;
	private long mFinishedSize = 0;

	public Downloader(String url, String localFile, Handler handler) {
		mUrl = url;
		mLocalFile = localFile;
		mHandler = handler;
	}

	public int getState() {
		return mState;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public long getFinishedSize() {
		return mFinishedSize;
	}

	public void start() {
		mState = DOWNLOADING;
		new Thread(this, TAG).start();
	}

	/** stops the download, keeping what is there for a resume */
	public void pause() {
		if(mState == DOWNLOADING || mState == INIT) {
			mState = PAUSED;
		}
	}

	/** stops the download for good, dropping what it fetched */
	public void cancel() {
		if(mState != FINISHED) {
			mState = CANCELLED;
		}
	}

	@Override
	public void run() {
		// a paused download of the same file may still be writing its last part
		synchronized(mLocalFile.intern()) {
			download();
		}
	}

	private void download() {
		HttpURLConnection conn = null;
		RandomAccessFile out = null;
		try {
			File file = new File(mLocalFile);
			file.getParentFile().mkdirs();
			mFinishedSize = file.length();
			conn = SMHRestClient.openConnection(mUrl);
			if(mFinishedSize > 0) {
				conn.setRequestProperty("Range", "bytes=" + mFinishedSize + "-");
			}
			int code = conn.getResponseCode();
			if(code == 416 && mFinishedSize > 0) {
				// nothing is left to fetch
				mFileSize = mFinishedSize;
				finish(FINISHED);
				return;
			}
			if(code == HttpURLConnection.HTTP_OK) {
				mFinishedSize = 0;
			} else if(code != HttpURLConnection.HTTP_PARTIAL) {
				LOG.e(TAG, "HTTP %d from %s", code, mUrl);
				finish(FAILED);
				return;
			}
			int length = conn.getContentLength();
			mFileSize = length < 0 ? 0 : mFinishedSize + length;
			out = new RandomAccessFile(file, "rw");
			out.setLength(mFinishedSize);
			out.seek(mFinishedSize);
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			int progress = -1;
			while(mState == DOWNLOADING && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				mFinishedSize += count;
				int newProgress = mFileSize > 0 ? (int) (mFinishedSize * 100 / mFileSize) : 0;
				if(newProgress != progress) {
					progress = newProgress;
					send(DOWNLOADING);
				}
			}
			in.close();
			out.close();
			out = null;
			finish(mState == DOWNLOADING ? FINISHED : mState);
		} catch (Exception e) {
			LOG.e(TAG, "Download of %s failed: %s", mUrl, e);
			finish(mState == DOWNLOADING ? FAILED : mState);
		} finally {
			try {
				if(out != null) out.close();
			} catch (Exception e) {}
			if(conn != null) conn.disconnect();
			if(mState == CANCELLED) {
				new File(mLocalFile).delete();
			}
		}
	}

	private void finish(int state) {
		mState = state;
		send(state);
	}

	private void send(int state) {
		if(mHandler != null) {
			int progress = mFileSize > 0 ? (int) (mFinishedSize * 100 / mFileSize) : 0;
			mHandler.sendMessage(mHandler.obtainMessage(state, progress, 0, this));
		}
	}
}
