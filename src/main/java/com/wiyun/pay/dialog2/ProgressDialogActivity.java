/*
 * Adds a hidden horizontal progress bar to the request dialog, placed between the status line and
 * the buttons. updateProgress can be called from any thread: it posts to the UI thread, makes the
 * bar visible and sets its value on a 0–100 scale.
 */
package com.wiyun.pay.dialog2;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Field;

public class ProgressDialogActivity extends RequestDialogActivity {
	ProgressBar progressBar;
	
	@Override
	protected void onBuildExtra(Intent intent, LinearLayout root) {
		this.progressBar = new ProgressBar(this.activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, dp2px(20));
		params.setMargins(dp2px(10), 0, dp2px(10), 0);
		
		// Clear the private indeterminate-only flag so the bar can show determinate progress
		Field fields[] = this.progressBar.getClass().getDeclaredFields();
		// Only fields declared by the bar's own runtime class are searched, and the loop stops at
		// the first matching name, so at most one flag is cleared. If neither name exists or the
		// set fails, the bar keeps its default mode.
		for (Field field : fields) {
			if (field.getName().equalsIgnoreCase("mOnlyIndeterminate")) {
				field.setAccessible(true);
				try {
					field.set(this.progressBar, false);
				} catch (Exception e) {
				}
				break;
			} else if (field.getName().equalsIgnoreCase("mIndeterminateOnly")) {
				field.setAccessible(true);
				try {
					field.set(this.progressBar, false);
				} catch (Exception e) {
				}
				break;
			}
		}
		// Applied after the flag is cleared, so the switch to determinate mode is not blocked by
		// it.
		this.progressBar.setIndeterminate(false);
		this.progressBar.setMax(100);
		this.progressBar.setProgressDrawable(this.activity.getResources().getDrawable(android.R.drawable.progress_horizontal));
		this.progressBar.setIndeterminateDrawable(this.activity.getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
		this.progressBar.setMinimumHeight(dp2px(10));
		// Starts at 50 while hidden; the first updateProgress call replaces the value as it shows
		// the bar.
		this.progressBar.setProgress(50);
		root.addView(this.progressBar, params);
		this.progressBar.setVisibility(View.GONE);
	}
	
	protected void updateProgress(final int progress) {
		// runOnUiThread runs the task immediately when already on the UI thread, and otherwise
		// queues it.
		this.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(progress);
			}
		});
	}
}
