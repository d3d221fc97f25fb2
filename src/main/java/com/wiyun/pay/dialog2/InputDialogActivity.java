/*
 * Adds an optional phone-number field below the request dialog's status line when the "input"
 * extra is true, and ties it to the base request cycle: it is disabled while sending, then
 * re-enabled and cleared on reset. getInputText returns the trimmed text. When that text is blank
 * it shows an error, which also resets the field, and returns null; it returns null silently when
 * no field exists.
 */
package com.wiyun.pay.dialog2;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

public class InputDialogActivity extends RequestDialogActivity {
	EditText inputField;
	protected boolean hasInput;

	@Override
	protected void onBuildExtra(Intent intent, LinearLayout root) {
		this.hasInput = intent.getBooleanExtra("input", false);
		if (this.hasInput) {
			this.inputField = new EditText(this.activity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(dp2px(10), 0, dp2px(10), 0);
			this.inputField.setTextColor(parseColor("#000000"));
			this.inputField.setTextSize(sp2px(16));
			this.inputField.setEms(10);
			// The phone input type makes the soft keyboard offer digits and phone symbols.
			this.inputField.setInputType(InputType.TYPE_CLASS_PHONE);
			this.inputField.setHint(intent.getStringExtra("hint"));
			root.addView(this.inputField, params);
		}
	}
	
	@Override
	protected void onRequestSending() {
		super.onRequestSending();
		if (this.inputField != null) {
			this.inputField.setEnabled(false);
		}
	}
	
	@Override
	protected void onReset() {
		if (this.inputField != null) {
			this.inputField.setEnabled(true);
			this.inputField.setText(null);
		}
	}
	
	protected String getInputText() {
		String r = null;
		if (this.inputField != null) {
			String v = this.inputField.getText().toString().trim();
			if (TextUtils.isEmpty(v)) {
				// showError posts to the UI thread and ends by calling onReset, which clears this
				// field.
				showError("输入内容不能为空");
			} else {
				r = v;
			}
		}
		
		return r;
	}
}
