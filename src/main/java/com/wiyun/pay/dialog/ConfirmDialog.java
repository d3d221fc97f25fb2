/*
 * Confirmation step that skips the dialog entirely when the pay context is direct. Otherwise it
 * launches one of two dialog activities, chosen by the style parameter.
 */
package com.wiyun.pay.dialog;

import com.wiyun.pay.core.PayContext;

/**
 * Show a confirm dialog, or finish at once when the pay context is direct.
 */
public class ConfirmDialog extends PayDialogLauncher {

	@Override
	public void handle(PayContext context) {
		if (payContext.isDirect()) {
			finish();
		} else {
			super.handle(context);
		}
	}

	@Override
	protected String getDialogName() {
		String style = getParam("style");
		// Only the exact value direct picks the direct dialog; every other style falls back to the
		// common one.
		if (style.equals("direct")) {
			return "DirectConfirmDialog";
		}
		return "CommonConfirmDialog";
	}

}
