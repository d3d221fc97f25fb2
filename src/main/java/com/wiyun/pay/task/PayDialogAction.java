/*
 * Links a dialog activity back to its task: after launching, the task registers a broadcast
 * receiver on the application context and waits for the ok or cancel action. Only a broadcast
 * whose callback extra equals callbackId is taken, so several dialogs can be open at once. The
 * receiver then unregisters itself and calls finish or fail.
 */
package com.wiyun.pay.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.wiyun.common.WiCommon;

/**
 * A task that opens a dialog: it finishes when the dialog sends ok, and fails when it sends cancel.
 */
public abstract class PayDialogAction extends BasePayTask {
	/**
	 * Must be set before onLaunched, and the same value must reach the dialog as its "callback"
	 * extra.
	 */
	protected String callbackId;

	/**
	 * Waits for the result of the dialog whose "callback" extra is callbackId.
	 */
	protected void onLaunched() {
		final Context context = WiCommon.getContext();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cmdlg_act_ok");
		filter.addAction("cmdlg_act_cancel");
		filter.addCategory("c.w.cmdlg");
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context c, Intent intent) {
				if (callbackId.equals(intent.getStringExtra("callback"))) {
					// Unregistering before finish or fail means the receiver acts on at most one
					// result, even if more arrive.
					context.unregisterReceiver(this);
					if ("cmdlg_act_ok".equals(intent.getAction())) {
						finish();
					} else {
						fail();
					}
				}
			}
		};
		// The flag exists from API 33; RECEIVER_NOT_EXPORTED limits delivery to broadcasts from
		// this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	protected String getMessage() {
		return getParam("message");
	}

	protected String getTips() {
		return getParam("tips");
	}
}
