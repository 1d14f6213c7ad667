package com.dorvinor.newspaper.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Host set-up: Android's part of running the app under Robolectric, as a device does it. It runs
 * the main looper while the app's threads and the edition server work, keeps the activity stack
 * in tasks (starts the activity each started intent names, honouring the manifest's launch modes
 * and task affinities, resumes it before the one below stops and finished ones are destroyed),
 * draws the screen in front, prints what a screen shows and saves it as a PNG.
 */
public class Host {

	/** an activity on the stack, with its task (an affinity) and whether it is stopped */
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final String task;
		boolean stopped = false;

		Entry(ActivityController<? extends Activity> controller, String task) {
			this.controller = controller;
			this.task = task;
		}
	}

	private final List<Entry> mStack = new ArrayList<>();

	/**
	 * runs the main looper (and the host's lifecycle work) until the condition holds; the condition
	 * is checked before each round, so a start the app asks for is seen before its next results
	 * and before the activity that asked for it, if finished, is destroyed
	 */
	public void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			if (condition.getAsBoolean()) {
				return;
			}
			reap(null);
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			draw();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** draws the screen in front, as a device does after its changes */
	private void draw() {
		View decor = top() == null ? null : top().getWindow().getDecorView();
		if (decor != null && decor.getWidth() > 0) {
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/**
	 * starts an activity as Android does: a singleTask one, or one started with FLAG_ACTIVITY_NEW_TASK,
	 * goes into the task of its affinity, any other into the caller's; that task comes to the front.
	 * An existing singleTask activity gets the intent in onNewIntent, the activities above it in its
	 * task finishing; the launcher's intent only brings back the app's task when it has one.
	 */
	public <T extends Activity> T start(Class<T> cls, Intent intent) {
		return cls.cast(launch(cls, intent));
	}

	private Activity launch(Class<? extends Activity> cls, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ActivityInfo info;
		try {
			info = app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
		boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
		Entry below = topEntry();
		String task = singleTask || below == null || (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
				? info.taskAffinity : below.task;
		if (below != null) {
			below.controller.pause();
		}
		List<Entry> moved = new ArrayList<>();
		for (Entry e : mStack) {
			if (e.task.equals(task)) {
				moved.add(e);
			}
		}
		mStack.removeAll(moved);
		mStack.addAll(moved);
		Entry front = null;
		for (int i = 0; singleTask && i < mStack.size(); i++) {
			if (front != null) {
				mStack.get(i).controller.get().finish();
			} else if (mStack.get(i).controller.get().getClass() == cls) {
				front = mStack.get(i);
				front.controller.newIntent(intent);
			}
		}
		if (front == null && intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && !moved.isEmpty()) {
			front = topEntry();
		}
		if (front == null) {
			front = new Entry(Robolectric.buildActivity(cls, intent).setup(), task);
			mStack.add(front);
		} else if (!front.controller.get().isFinishing()) {
			if (front.stopped) {
				front.controller.restart();
				front.stopped = false;
			}
			front.controller.resume();
		}
		if (below != null && below != front) {
			below.controller.stop();
			below.stopped = true;
		}
		// the new one, should it have finished already, stays until the start it asked for is taken
		reap(front);
		shadowOf(Looper.getMainLooper()).idle();
		return front.controller.get();
	}

	/** waits for the app to start an activity and starts it */
	public Activity startNext() {
		return startNext(true);
	}

	/**
	 * waits for the app to start an activity and starts it; a start that a background thread asks
	 * for (idle false) is waited for without running the main looper, so that the new screen is
	 * there before the results that follow the start
	 */
	public Activity startNext(boolean idle) {
		Intent[] next = new Intent[1];
		BooleanSupplier started = () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
		if (idle) {
			idleUntil("an activity start", started);
		} else {
			for (long end = System.currentTimeMillis() + 30000; !started.getAsBoolean(); ) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for an activity start");
				}
				Thread.yield();
			}
		}
		ComponentName component = next[0].getComponent();
		String name = component != null ? component.getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next[0], 0).activityInfo.name;
		try {
			return launch(Class.forName(name).asSubclass(Activity.class), next[0]);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public Activity top() {
		return mStack.isEmpty() ? null : topEntry().controller.get();
	}

	private Entry topEntry() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
	}

	/** destroys the finished activities but spare; the one then on top comes back to the front */
	private void reap(Entry spare) {
		boolean reaped = false;
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Entry e = mStack.get(i);
			if (e != spare && e.controller.get().isFinishing()) {
				if (!e.stopped) {
					e.controller.pause().stop();
				}
				e.controller.destroy();
				mStack.remove(i);
				reaped = true;
			}
		}
		if (reaped && !mStack.isEmpty() && topEntry().stopped) {
			topEntry().controller.restart().resume();
			topEntry().stopped = false;
		}
	}

	/** finishes every activity left, top first */
	public void finishAll() {
		for (int i = mStack.size() - 1; i >= 0; i--) {
			mStack.get(i).controller.get().finish();
		}
		reap(null);
	}

	/** the texts and controls a screen shows, one a line */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
		describe(activity.getWindow().getDecorView(), sb, "  ");
		return sb.toString();
	}

	private static void describe(View v, StringBuilder sb, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = null;
		if (v instanceof EditText) {
			EditText et = (EditText) v;
			line = "[field] " + (et.getText().length() > 0 ? et.getText() : "(" + et.getHint() + ")");
		} else if (v instanceof Button) {
			line = "[button] " + ((Button) v).getText();
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			line = ((TextView) v).getText().toString().replace("\n", " / ");
		} else if (v instanceof ImageButton) {
			line = "[button] " + v.getContentDescription();
		} else if (v instanceof WebView) {
			line = "[web] " + ((WebView) v).getUrl();
		} else if (v instanceof ProgressBar) {
			ProgressBar bar = (ProgressBar) v;
			line = bar.isIndeterminate() ? "[busy]" : "[progress " + bar.getProgress() + "%]";
		} else if (v.getClass().getSimpleName().endsWith("FeedView")) {
			line = "[edition]";
			indent += "  ";
		}
		if (line != null) {
			sb.append(indent.substring(line.equals("[edition]") ? 2 : 0)).append(line).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), sb, indent);
			}
		}
	}

	/** draws the screen into target/screens/name.png */
	public static File savePng(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
