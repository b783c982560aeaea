/*
 * Test helper that plays the host system for the app under Robolectric. It keeps a stack of
 * activity controllers paired with the intents that started them: launch resolves and starts the
 * manifest's launcher activity, and follow drains the main looper, then either starts the next
 * in-app activity the top one asked for or pops a finishing one and returns its result to the one
 * below. idleUntil and idleTasks let background work finish before a test asserts. signIn chains
 * these steps through the login screen.
 */
package com.bridavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.solronex.async.AsyncTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import twitterstub.TwitterStub;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as its host does: holds the device's battery state, sends the manifest's launcher
 * intent, opens each activity of the app that the front one starts, and hands a finished
 * activity's result back to the one below.
 */
public final class AppFlow {

	/**
	 * stack and intents move in step: start pushes one of each and follow pops one of each, so the
	 * top intent always belongs to the top activity.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<Intent> intents = new ArrayDeque<>();

	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		// A device always holds its battery state as a sticky broadcast.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Fails with a NullPointerException if the package declares no launcher activity, because
		// info is then null.
		ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(app, info.activityInfo.name);
		return start(launcher);
	}

	/**
	 * Signs in as a user would: taps setup on the first-run screen, answers the authorize page the
	 * web view was given at the stand-in (approve or cancel), and hands the callback URL back to
	 * the web view's client, the host's part of a web view that can't render here.
	 */
	public Activity signIn(TwitterStub stub, boolean approve) {
		Activity splash = launch();
		splash.findViewById(R.id.setup).performClick();
		Activity login = follow();
		WebView browser = login.findViewById(R.id.browser);
		// The login screen loads its authorize page asynchronously, so the test waits until the
		// web view has a URL.
		idleUntil(() -> shadowOf(browser).getLastLoadedUrl() != null);
		String authorize = shadowOf(browser).getLastLoadedUrl();
		// The page's oauth_token query parameter is passed to the stub, which returns the callback
		// URL for the chosen answer.
		String callback = stub.authorize(Uri.parse(authorize).getQueryParameter("oauth_token"), approve);
		shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, callback);
		// Waiting for the login screen to finish lets follow pop it and deliver its result to the
		// screen below.
		idleUntil(login::isFinishing);
		return follow();
	}

	public Activity top() {
		return stack.peek().get();
	}

	private Activity start(Intent intent) {
		try {
			// Requires an explicit intent, since the class is loaded by the component's name.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			stack.push(Robolectric.buildActivity(cls, intent).setup());
			intents.push(intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return follow();
	}

	/** Runs the main thread's queue until the condition holds, while background threads work. */
	public static void idleUntil(BooleanSupplier condition) {
		// Gives up after 30 seconds so a condition that never holds fails the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Sleeping between idles gives background threads time to post their results.
			SystemClock.sleep(10);
		}
	}

	/** Waits until the app's task pool has no task running or waiting. */
	public static void idleTasks() {
		// The app's task pool is reached through its private static field, read by reflection.
		ThreadPoolExecutor tasks = ReflectionHelpers.getStaticField(AsyncTask.class, "sExecutor");
		idleUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
	}

	/** Runs what is queued on the main thread, then follows started and finished activities. */
	public Activity follow() {
		shadowOf(Looper.getMainLooper()).idle();
		Activity top = top();
		Intent next = shadowOf(top).getNextStartedActivity();
		// Only activities in the app's own package are started; intents to other apps are left
		// unhandled.
		if (next != null && next.getComponent() != null
				&& next.getComponent().getPackageName().equals(top.getPackageName())) {
			return start(next);
		}
		// The bottom activity is never popped, so a finishing first screen is simply returned.
		if (top.isFinishing() && stack.size() > 1) {
			ShadowActivity finished = shadowOf(stack.pop().get());
			Intent request = intents.pop();
			shadowOf(top()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
			// Recursing handles chains, such as a screen that finishes right after receiving a
			// result.
			return follow();
		}
		return top;
	}
}
