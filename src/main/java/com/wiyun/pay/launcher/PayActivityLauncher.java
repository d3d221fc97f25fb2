/*
 * Maps dialog names to ActivityWrapper classes and builds an intent for WrapperActivity that
 * carries the chosen class name, so every dialog runs in the same activity class. Both confirm
 * names share ConfirmDialogActivity, and an unknown name throws. prepare clears WiCommon's
 * activity when it is finishing or destroyed.
 */
package com.wiyun.pay.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.wiyun.common.WiCommon;
import com.wiyun.common.wrapper.WrapperActivity;
import com.wiyun.pay.core.PaySession;
import com.wiyun.pay.dialog2.ConfirmDialogActivity;
import com.wiyun.pay.install.ApkDownloadActivity;

/**
 * Opens the pay dialogs by name.
 */
public class PayActivityLauncher {

	/**
	 * An intent for the activity that shows the named dialog.
	 */
	public static Intent createIntent(Context context, String dialogName) {
		Class<?> wrapper;
		// The literal comes first, so a null dialogName falls through to the exception instead of
		// throwing NullPointerException.
		if ("CommonConfirmDialog".equals(dialogName) || "DirectConfirmDialog".equals(dialogName)) {
			wrapper = ConfirmDialogActivity.class;
		} else if ("PackageActivity".equals(dialogName)) {
			wrapper = ApkDownloadActivity.class;
		} else {
			throw new IllegalArgumentException("unknown dialog " + dialogName);
		}
		Intent intent = new Intent(context, WrapperActivity.class);
		// The class name goes into the extra as text; WrapperActivity loads it back with
		// Class.forName.
		intent.putExtra(WrapperActivity.EXTRA_WRAPPER, wrapper.getName());
		return intent;
	}

	/**
	 * Called before the payment shows a message on the app's activity: forgets that activity when
	 * it is going away, so that nothing is shown on it.
	 */
	public static void prepare(PaySession payment) {
		Activity activity = WiCommon.getActivity();
		// isDestroyed needs API level 17 or later.
		if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
			// This clears the activity for every later WiCommon.getActivity caller, not just this
			// payment.
			WiCommon.setActivity(null);
		}
	}
}
