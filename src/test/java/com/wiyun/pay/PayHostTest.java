/*
 * Base for the Robolectric tests. Before each test it starts a PayServerStub over
 * src/test/resources and hands a fresh activity to WiCommon; after each test it stops the server.
 * The static helpers act as a user would, finding views by their text through a depth-first walk
 * of the window. waitFor pumps the main looper so that callbacks posted from background threads
 * run.
 */
package com.wiyun.pay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wiyun.common.WiCommon;
import com.wiyun.common.wrapper.WrapperActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import paystub.PayServerStub;

/**
 * The host of the tests: an app activity handed to WiCommon, the stand-in pay server, and what a
 * user does with a dialog.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PayHostTest {
	protected PayServerStub server;
	protected Activity app;

	@Before
	public void startApp() throws Exception {
		// Files under this directory, such as game.apk, are what the server serves; PaymentTest's
		// md5 check relies on this.
		server = new PayServerStub(new File("src/test/resources"));
		app = Robolectric.buildActivity(Activity.class).setup().get();
		// Repeated before every test, because the pay code reads WiCommon's static fields, which
		// would otherwise still hold the previous test's activity.
		WiCommon.init(app);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms: each round runs whatever is queued on the main looper, including
		// UI-thread posts from request threads, then checks the condition.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
		}
		// Reached only after 10000 ms without the condition holding.
		assertTrue("timed out", false);
	}

	public static Intent nextStartedActivity() {
		// Pops the oldest started intent not yet taken, or null when there is none, so each call
		// consumes one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the dialog as Android starts the activity of the intent. */
	public static Activity open(Intent intent) {
		// setup takes the activity through create, start and resume, so the wrapper's
		// onWrappedCreate has run when this returns.
		return Robolectric.buildActivity(WrapperActivity.class, intent).setup().get();
	}

	public static Intent dialog(Class<?> wrapper, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WrapperActivity.class);
		intent.putExtra(WrapperActivity.EXTRA_WRAPPER, wrapper.getName());
		// Extras are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
		// last name.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	/** Every view of the activity's window, in the order they show. */
	public static List<View> views(Activity activity) {
		List<View> views = new ArrayList<View>();
		// The walk starts at the decor view, so views outside the content view are found too.
		add(activity.getWindow().getDecorView(), views);
		return views;
	}

	private static void add(View view, List<View> views) {
		views.add(view);
		// Depth-first, each parent before its children and children in index order; this order
		// fixes the order of texts.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			add(((ViewGroup) view).getChildAt(i), views);
		}
	}

	/** The texts that the activity shows. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		for (View v : views(activity)) {
			// isShown leaves out views that are hidden or whose ancestors are hidden; find still
			// sees them.
			if (v instanceof TextView && v.isShown()) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}

	public static TextView find(Activity activity, String text) {
		for (View v : views(activity)) {
			// The whole text must match exactly, and the first match in view order wins.
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
				return (TextView) v;
			}
		}
		throw new AssertionError("no " + text + " in " + texts(activity));
	}

	public static void click(Activity activity, String text) {
		// performClick returns false when no click listener ran, which fails the test.
		assertTrue(find(activity, text).performClick());
	}
}
