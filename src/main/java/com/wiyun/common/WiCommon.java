/*
 * Keeps the app's application context and current activity in static fields read by the whole pay
 * code. init must run before a payment so that tasks have a context to register receivers on.
 */
package com.wiyun.common;

import android.app.Activity;
import android.content.Context;

/**
 * The app's context and activity, as the app hands them over once at its start.
 */
public class WiCommon {
	private static Context context;
	private static Activity activity;

	/**
	 * Called by the app before it starts a payment.
	 */
	public static void init(Activity activity) {
		// The application context outlives the activity, while the activity field can later be
		// cleared to null by setActivity.
		context = activity.getApplicationContext();
		setActivity(activity);
	}

	public static void setActivity(Activity activity) {
		WiCommon.activity = activity;
	}

	public static Context getContext() {
		return context;
	}

	public static Activity getActivity() {
		return activity;
	}
}
