/*
 * Base for dialog-style screens hosted through ActivityWrapper. onWrappedCreate captures the real
 * activity, the display density and font scale, and the "callback" and "subscriber.index" extras,
 * then calls buildUi. buildUi sets a transparent vertical root as the content view, adds a
 * 300dp-wide white card to it and passes the card to the onBuildContent hook. Subclasses end the
 * dialog through sendOk or sendCancel; both finish the activity and broadcast a package-restricted
 * intent in category "c.w.cmdlg". Only sendOk lets onPrepareResult add result extras, and a
 * back-key press followed by its release maps to sendCancel.
 */
package com.wiyun.pay.dialog2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.wiyun.common.wrapper.ActivityWrapper;

public class DialogActivity extends ActivityWrapper{
	/**
	 * Assigned in onWrappedCreate before buildUi, and every view helper uses it as the context, so
	 * none of them can run earlier.
	 */
	protected Activity activity;
	protected float density;
	protected float fontScale;
	protected String callback;
	protected int subscriberIndex;
	private boolean backKeyDown;

	/**
	 * Truncates toward zero: at density 1.5, dp2px(5) gives 7.
	 */
	protected int dp2px(int dp) {
	    return (int)(dp * density);
	}
	
	/**
	 * Callers pass the result to setTextSize, which scales by scaledDensity again. With fontScale
	 * 1.3, sp2px(20) gives 15, which renders close to 20 at the plain density, so the user's
	 * font-size setting is largely cancelled out.
	 */
	protected int sp2px(int sp) {
	    return (int)(sp/fontScale);
	}
	
	// Parses "#RRGGBB" or "#AARRGGBB"
	protected int parseColor(String v) {
	    // Expects a leading '#' followed by 6 or 8 hex digits, with alpha first in the 8-digit
	    // form: "#80FF0000" gives alpha 0x80 and red 255. A string shorter than 7 characters makes
	    // substring throw.
	    if (v.length() > 7) {
	        return Color.argb(
	                Integer.parseInt(v.substring(1, 3), 16),
	                Integer.parseInt(v.substring(3, 5), 16),
	                Integer.parseInt(v.substring(5, 7), 16),
	                Integer.parseInt(v.substring(7, 9), 16));
	    } else
	        return Color.argb(255, 
	                Integer.parseInt(v.substring(1, 3), 16),
	                Integer.parseInt(v.substring(3, 5), 16),
	                Integer.parseInt(v.substring(5, 7), 16));
	}
	
	protected LinearLayout createRootLayout() {
		LinearLayout root = new LinearLayout(activity);
		root.setBackgroundColor(0x00000000);
		root.setOrientation(LinearLayout.VERTICAL);
		
		// Becomes the window's content, so every view added later appears inside it.
		activity.setContentView(root);
		return root;
	}
	
	protected LinearLayout addCardLayout(ViewGroup parent) {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFFFFFFFF);
		
		// The card is fixed at 300dp wide and grows in height with its content.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp2px(300), LinearLayout.LayoutParams.WRAP_CONTENT);
		parent.addView(root, params);
		return root;
	}
	
	protected void onBuildContent(LinearLayout root) {
		
	}
	
	protected void onPrepareResult(Intent intent) {
		
	}
	
	protected void buildUi() {
		// Order matters: the root must already be the content view, and the card must be attached
		// to it, before the subclass fills the card.
		onBuildContent(addCardLayout(createRootLayout()));
	}
	
	protected void sendCancel() {
		// finish only requests closing, so the broadcast below is still sent.
		activity.finish();
		
		final Intent intent = new Intent();
		intent.setAction("cmdlg_act_cancel");
		intent.addCategory("c.w.cmdlg");
		// Restricts delivery to receivers in this app's own package.
		intent.setPackage(activity.getPackageName());
		if (!TextUtils.isEmpty(this.callback)) {
			intent.putExtra("callback", this.callback);
		}
		activity.sendBroadcast(intent);
	}
	
	protected void sendOk() {
		activity.finish();
		
		final Intent intent = new Intent();
		intent.setAction("cmdlg_act_ok");
		intent.addCategory("c.w.cmdlg");
		intent.setPackage(activity.getPackageName());
		if (!TextUtils.isEmpty(this.callback)) {
			intent.putExtra("callback", this.callback);
		}
		// Runs after the common extras are set and before sending, so subclass extras ride on the
		// same broadcast.
		onPrepareResult(intent);
		activity.sendBroadcast(intent);
	}

	@Override
	public void onWrappedCreate(Bundle savedInstanceState) {
		super.onWrappedCreate(savedInstanceState);
		
		activity = getRealActivity();
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		density = activity.getResources().getDisplayMetrics().density;
		// Equals 1.0 at the default text size and rises with the user's font setting.
		fontScale = activity.getResources().getDisplayMetrics().scaledDensity / density;
		this.callback = activity.getIntent().getStringExtra("callback");
		// Defaults to 0 when the extra is missing.
		this.subscriberIndex = activity.getIntent().getIntExtra("subscriber.index", 0);
		
		buildUi();
	}

	@Override
	public boolean onWrappedKeyDown(int keyCode, KeyEvent event) {
		boolean r = true;
		// Only the first, non-repeating back press arms the flag; repeats and other keys go to the
		// wrapper.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			backKeyDown = true;
		} else 
			r = super.onWrappedKeyDown(keyCode, event);
		
		return r;
	}

	@Override
	public boolean onWrappedKeyUp(int keyCode, KeyEvent event) {
		boolean r = true;
		
		// Requires the armed flag, so a back release without a matching press here does not
		// cancel. Clearing the flag makes one press cancel only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && backKeyDown) {
			backKeyDown = false;
			sendCancel();
		} else
			r = super.onWrappedKeyUp(keyCode, event);
		return r;
	}
}
