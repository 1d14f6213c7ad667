package com.dorvinor.newspaper.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;

import com.dorvinor.newspaper.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper shared by the areas: binds the app's service as the screens do (action-only intent)
 * and waits for work that runs on other threads (AsyncTasks, downloads, unzipping) and posts back
 * to the main looper.
 */
public class ServiceTestSupport {
	public static final long TIMEOUT_MS = 30000;

	/**
	 * idles the main looper, with short sleeps for the background threads, until the condition
	 * holds; fails after TIMEOUT_MS
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while(true) {
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean()) {
				return;
			}
			if(System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				fail("interrupted waiting for " + what);
			}
		}
	}

	/**
	 * waits, without running the main looper, until every AsyncTask started with execute() so far
	 * has done its background work: their results then wait in the main looper's queue, in the
	 * order the tasks were started (ShadowLooper.runOneTask() delivers one)
	 */
	public static void drainTasks() {
		CountDownLatch latch = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
		try {
			if(!latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				fail("timed out waiting for the AsyncTasks");
			}
		} catch (InterruptedException e) {
			fail("interrupted waiting for the AsyncTasks");
		}
	}

	/**
	 * binds the download service from the context; the connection is returned in connection[0]
	 * when asked for, to unbind it later
	 */
	public static DownloadService bind(Context context, ServiceConnection[] connection) {
		final DownloadService[] service = new DownloadService[1];
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = ((DownloadService.LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		context.bindService(new Intent(context.getString(R.string.action_download_service)), conn, Context.BIND_AUTO_CREATE);
		waitFor("the service to bind", () -> service[0] != null);
		if(connection != null) {
			connection[0] = conn;
		}
		return service[0];
	}
}
