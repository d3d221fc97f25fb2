/*
 * Launches a dialog activity for the current task. The intent is filled with texts and settings
 * from the task parameters and carries a fresh callback id. Subclasses pick the activity through
 * getDialogName and may add keys through addExtras. handle calls onLaunched rather than finish
 * after starting the activity.
 */
package com.wiyun.pay.dialog;

import android.content.Intent;

import com.wiyun.common.WiCommon;
import com.wiyun.pay.task.PayDialogAction;
import com.wiyun.pay.core.PayContext;
import com.wiyun.pay.launcher.PayActivityLauncher;

/**
 * Base class of tasks that launch a dialog activity. The dialog texts come
 * from the task parameters.
 */
public abstract class PayDialogLauncher extends PayDialogAction {

	@Override
	public void handle(PayContext context) {
		// The launch time in milliseconds becomes the callback id, which the dialog receives as
		// the callback extra.
		callbackId = String.valueOf(System.currentTimeMillis());
		Intent intent = PayActivityLauncher.createIntent(WiCommon.getContext(), getDialogName());
		intent.putExtra("subscriber.index", payContext.getSubscriberIndex());
		intent.putExtra("title", getParam("title"));
		intent.putExtra("message", getMessage());
		intent.putExtra("btn.ok", getParam("button_ok"));
		intent.putExtra("btn.cancel", getParam("button_cancel"));
		intent.putExtra("tips", getTips());
		intent.putExtra("url", getUrl());
		intent.putExtra("method", getParam("method"));
		intent.putExtra("ipdomain", getParam("ipdomain"));
		intent.putExtra("button.ok.bg", getParam("button_bg"));
		intent.putExtra("dialog.bg", getParam("dialog_bg"));
		intent.putExtra("callback", callbackId);
		// Subclass extras are added last, so they overwrite any key of the same name set above.
		addExtras(intent);
		// Starting an activity from a context that may not be an Activity requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		WiCommon.getContext().startActivity(intent);
		onLaunched();
	}

	protected abstract String getDialogName();

	protected void addExtras(Intent i) {
	}
	
	protected String getUrl() {
		String url = getParam("url");
		// Only the first URL resolved from the url parameter is used; subclasses may override
		// this.
		url = payContext.resolveUrls(url)[0];
		return url;
	}
}
