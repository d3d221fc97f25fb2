/*
 * Builds a confirm dialog for a network request. onBuildContent reads the "url", "method" and
 * "ipdomain" extras, then lays out an optional image and title row, the message, a hidden status
 * line, subclass views via onBuildExtra, the cancel and confirm buttons, and optional tips.
 * Confirm calls onRequestSending, which disables itself and shows a sending notice. showError
 * re-enables confirm, shows the text and calls onReset so subclasses can restore their inputs,
 * while showMessage only updates the status line. getUrl, getMethod and matchesIpDomain expose the
 * request settings, and getImageData and onBuildExtra are hooks for subclasses.
 */
package com.wiyun.pay.dialog2;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.URI;

public class RequestDialogActivity extends DialogActivity {
	protected Button confirmButton;
	protected TextView errorView;
	/**
	 * url, method and ipDomain are read in onBuildContent and stay null before it runs.
	 */
	private String url;
	private String method;
	private String ipDomain;
	
	// True if no prefix is configured or the host resolves to an address starting with it
	protected boolean matchesIpDomain(final URI uri) {
		boolean r;
		// A null or empty prefix means every host matches.
		if (!TextUtils.isEmpty(this.ipDomain)) {
			r = false;
			try {
				final InetAddress addr = InetAddress.getByName(uri.getHost());
				final String ip = addr != null ? addr.getHostAddress() : null;
				if (ip != null && ip.startsWith(this.ipDomain)) {
					r = true;
				}
			} catch (Exception e) {
			}
		} else
			r = true;
		return r;
	}
	
	protected void showError(final String error) {
		// Posted to the UI thread, so it can be called from worker threads.
		this.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				confirmButton.setEnabled(true);
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(error);
				// Runs last, after confirm is re-enabled, so subclasses reset their own views in
				// the restored state.
				onReset();
			}
		});
	}
	
	protected void showMessage(final String msg) {
		this.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Unlike showError, this leaves the confirm button disabled.
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(msg);
			}
		});
	}
	
	protected void onRequestSending() {
		// Prevents a second press until showError enables the button again.
		this.confirmButton.setEnabled(false);
		this.errorView.setVisibility(View.VISIBLE);
		this.errorView.setText("正在发送请求...");
	}

	protected void onReset() {
		
	}
	
	/**
	 * Returning null means no image view is added.
	 */
	protected byte[] getImageData() {
		return null;
	}
	
	protected void onBuildExtra(Intent intent, LinearLayout root) {
		
	}
	
	@Override
	protected void onBuildContent(LinearLayout root) {
		final Intent intent = this.activity.getIntent();
		this.url = intent.getStringExtra("url");
		this.method = intent.getStringExtra("method");
		this.ipDomain = intent.getStringExtra("ipdomain");
		
		LinearLayout hbox = new LinearLayout(this.activity);
		hbox.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dp2px(0), dp2px(10), dp2px(0), dp2px(10));
		params.gravity = Gravity.CENTER;
		
		root.addView(hbox, params);

		final byte[] image = getImageData();
		if (image != null) {
			ImageView iv = new ImageView(this.activity);
			LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			iparams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			BitmapDrawable d = null;
			try {
				// If decoding throws, d stays null and the image view is still added, just without
				// a background.
				d = new BitmapDrawable(this.activity.getResources(), BitmapFactory.decodeStream(new ByteArrayInputStream(image)));
			} catch (Exception e) {
			}
			if (d != null)
				iv.setBackgroundDrawable(d);
			hbox.addView(iv, iparams);
		}
		
		final String title = intent.getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			TextView titleView = new TextView(this.activity);
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			titleParams.setMargins(dp2px(10), 0, 0, 0);
			titleParams.gravity = Gravity.RIGHT;
			titleView.setTextColor(parseColor("#191919"));
			titleView.setTextSize(sp2px(20));
			titleView.setText(title);
			hbox.addView(titleView, titleParams);
		}
		
		final TextView messageView = new TextView(this.activity);
		LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		messageParams.setMargins(dp2px(10), dp2px(10), dp2px(10), dp2px(10));
		messageParams.gravity = Gravity.LEFT;
		messageView.setTextColor(parseColor("#494949"));
		messageView.setTextSize(sp2px(15));
		messageView.setText(intent.getStringExtra("message"));
		root.addView(messageView, messageParams);
		
		this.errorView = new TextView(this.activity);
		LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		errorParams.setMargins(dp2px(10), 0, dp2px(10), 0);
		errorParams.gravity = Gravity.LEFT;
		this.errorView.setTextColor(parseColor("#D46868"));
		this.errorView.setTextSize(sp2px(14));
		// Stays hidden until onRequestSending, showError or showMessage makes it visible.
		this.errorView.setVisibility(View.GONE);
		root.addView(this.errorView, errorParams);
		
		// Subclass views land between the status line and the button row.
		onBuildExtra(intent, root);
		
		hbox = new LinearLayout(this.activity);
		hbox.setOrientation(LinearLayout.HORIZONTAL);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dp2px(10), dp2px(5), dp2px(10), dp2px(10));
		root.addView(hbox, params);
		
		final Button cancelButton = new Button(this.activity);
		params = new LinearLayout.LayoutParams(0, dp2px(40));
		params.setMargins(0, 0, dp2px(5), 0);
		params.weight = 0.5f;
		cancelButton.setTextColor(parseColor("#FFFFFF"));
		cancelButton.setTextSize(sp2px(18));
		// A plain grey background with no state list, since nothing here disables this button.
		cancelButton.setBackgroundColor(parseColor("#CCCCCC"));
		cancelButton.setText(intent.getStringExtra("btn.cancel"));
		hbox.addView(cancelButton, params);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendCancel();
			}
		});
		
		this.confirmButton = new Button(this.activity);
		params = new LinearLayout.LayoutParams(0, dp2px(40));
		params.setMargins(dp2px(5), 0, 0, 0);
		params.weight = 0.5f;
		this.confirmButton.setTextColor(parseColor("#FFFFFF"));
		this.confirmButton.setTextSize(sp2px(18));
		// Orange while enabled and grey while disabled, so the colour shows whether a request is
		// in progress.
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(parseColor("#FA9C00")));
		d.addState(new int[]{}, new ColorDrawable(parseColor("#CCCCCC")));
		this.confirmButton.setBackgroundDrawable(d);
		this.confirmButton.setText(intent.getStringExtra("btn.ok"));
		hbox.addView(this.confirmButton, params);
		this.confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Here this only changes the button and status line; subclasses override
				// onRequestSending to add their own work.
				onRequestSending();
			}
		});
		
		final String tips = intent.getStringExtra("tips");
		if (!TextUtils.isEmpty(tips)) {
			TextView tipsView = new TextView(this.activity);
			LinearLayout.LayoutParams tipsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tipsParams.setMargins(dp2px(10), dp2px(10), dp2px(10), dp2px(10));
			tipsParams.gravity = Gravity.LEFT;
			tipsView.setTextColor(parseColor("#949494"));
			tipsView.setTextSize(sp2px(14));
			tipsView.setText(tips);
			root.addView(tipsView, tipsParams);
		}
	}
	
	protected String getUrl() {
		return this.url;
	}
	
	protected String getMethod() {
		// "post" becomes "POST", and a missing or empty method becomes "GET". toUpperCase uses the
		// default locale.
		return TextUtils.isEmpty(this.method) ? "GET" : this.method.toUpperCase();
	}
}
