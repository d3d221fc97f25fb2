/*
 * Creates the wrapper class named in the intent by reflection, so that class needs a public
 * no-argument constructor and must extend ActivityWrapper. It then feeds create and key callbacks
 * to the wrapper and falls back to the Activity defaults when the wrapper returns false.
 */
package com.wiyun.common.wrapper;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The activity that hosts every pay dialog: it creates the ActivityWrapper whose class the
 * "wrapper" extra names and forwards create and key events to it.
 */
public class WrapperActivity extends Activity {
	public static final String EXTRA_WRAPPER = "wrapper";
	private ActivityWrapper wrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			wrapper = (ActivityWrapper) Class.forName(getIntent().getStringExtra(EXTRA_WRAPPER)).newInstance();
		} catch (Exception e) {
			// A missing extra, an unknown class or a wrong type all end here, so creation fails
			// rather than running with no wrapper.
			throw new IllegalArgumentException("no wrapper for " + getIntent(), e);
		}
		// Set before onWrappedCreate so the wrapper can use its activity during creation.
		wrapper.realActivity = this;
		wrapper.onWrappedCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The || short-circuits: when the wrapper handles the key, the Activity's own handling
		// never runs.
		return wrapper.onWrappedKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return wrapper.onWrappedKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}
}
