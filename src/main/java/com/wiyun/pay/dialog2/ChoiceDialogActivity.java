/*
 * Builds a two-button choice dialog inside the white card that DialogActivity prepares, reading an
 * optional title and both button labels from the launching intent's extras. Pressing either button
 * stores which one was pressed in clickedAction and calls sendOk. sendOk finishes the activity and
 * broadcasts the ok result, calling onPrepareResult on the way, which copies the stored choice
 * into the broadcast as the "action" extra. Leaving with the back key goes through sendCancel
 * instead, which never reads clickedAction.
 */
package com.wiyun.pay.dialog2;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChoiceDialogActivity extends DialogActivity {
	/**
	 * Set to "secondary" or "primary" by the click listeners just before sendOk runs, and null
	 * until a button is pressed.
	 */
	String clickedAction;

	@Override
	protected void onPrepareResult(Intent intent) {
		super.onPrepareResult(intent);
		// Null only if sendOk was reached without a button press, in which case the broadcast
		// carries no "action" extra.
		if (this.clickedAction != null) {
			intent.putExtra("action", this.clickedAction);
		}
	}
	
	@Override
	protected void onBuildContent(LinearLayout root) {
		final Intent intent = this.activity.getIntent();
		
		// The first row holds only the centred title. It is added even when the title is empty, so
		// its 10dp top and bottom margins still take space.
		LinearLayout hbox = new LinearLayout(this.activity);
		hbox.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dp2px(0), dp2px(10), dp2px(0), dp2px(10));
		params.gravity = Gravity.CENTER;
		
		root.addView(hbox, params);
		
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
		
		hbox = new LinearLayout(this.activity);
		hbox.setOrientation(LinearLayout.HORIZONTAL);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dp2px(10), dp2px(5), dp2px(10), dp2px(10));
		root.addView(hbox, params);
		
		final Button secondaryButton = new Button(this.activity);
		// Width 0 with weight 0.5 on both buttons splits the row's remaining width equally, while
		// the height stays fixed at 80dp.
		params = new LinearLayout.LayoutParams(0, dp2px(80));
		params.setMargins(0, 0, dp2px(5), 0);
		params.weight = 0.5f;
		secondaryButton.setTextColor(parseColor("#FFFFFF"));
		secondaryButton.setTextSize(sp2px(18));
		// StateListDrawable uses the first matching entry, so the enabled (orange) state must come
		// before the empty set, which matches any state and gives grey.
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(parseColor("#FA9C00")));
		d.addState(new int[]{}, new ColorDrawable(parseColor("#CCCCCC")));
		secondaryButton.setBackgroundDrawable(d);
		secondaryButton.setText(intent.getStringExtra("secondary"));
		hbox.addView(secondaryButton, params);
		secondaryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Must be set before sendOk, because sendOk reads it through onPrepareResult while
				// building the broadcast.
				clickedAction = "secondary";
				sendOk();
			}
		});
		
		// Sits to the right of the secondary button; its 5dp left margin plus the secondary's 5dp
		// right margin leave a 10dp gap.
		final Button primaryButton = new Button(this.activity);
		params = new LinearLayout.LayoutParams(0, dp2px(80));
		params.setMargins(dp2px(5), 0, 0, 0);
		params.weight = 0.5f;
		primaryButton.setTextColor(parseColor("#FFFFFF"));
		primaryButton.setTextSize(sp2px(18));
		d = new StateListDrawable();
		d.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(parseColor("#FA9C00")));
		d.addState(new int[]{}, new ColorDrawable(parseColor("#CCCCCC")));
		primaryButton.setBackgroundDrawable(d);
		primaryButton.setText(intent.getStringExtra("primary"));
		hbox.addView(primaryButton, params);
		primaryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickedAction = "primary";
				sendOk();
			}
		});
	}

}
