/*
 * Base for screen logic hosted by WrapperActivity, which creates the subclass by name, sets
 * realActivity and forwards create and key calls. By default nothing happens on create and no key
 * is handled.
 */
package com.wiyun.common.wrapper;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Screen logic that runs inside WrapperActivity, the real activity that hosts it.
 */
public class ActivityWrapper {
	/**
	 * Package-private, so only WrapperActivity sets it, before onWrappedCreate runs; it is null
	 * until then.
	 */
	Activity realActivity;

	public Activity getRealActivity() {
		return realActivity;
	}

	public void onWrappedCreate(Bundle savedInstanceState) {
	}

	/**
	 * Returns true when the key was handled, else the activity handles it.
	 */
	public boolean onWrappedKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onWrappedKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
}
