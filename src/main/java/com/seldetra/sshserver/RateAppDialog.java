/*
 * Shows a plain dialog with a message and two buttons built by ViewBuilder, and returns it already
 * shown. Rate hands the dialog to MarketLinkListener; Later only dismisses it.
 */
package com.seldetra.sshserver;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Asks to rate the app: Rate opens its store page, Later closes the dialog.
 */
final class RateAppDialog {

	final Context context;
	Dialog dialog;

	RateAppDialog(Context context) {
		this.context = context;
	}

	public final Dialog show() {
		// Stored before the buttons are made, because the Later listener reads this field.
		dialog = new Dialog(context);
		// The title takes the app name from the app_name string resource.
		dialog.setTitle("Rate " + context.getResources().getString(R.string.app_name));
		LinearLayout layout = ViewBuilder.linearLayout(context);
		layout.addView(ViewBuilder.textView(context, "If you like this app, please take a moment to rate it."));
		LinearLayout buttons = ViewBuilder.horizontalLayout(context);
		Button rateButton = ViewBuilder.button(context);
		rateButton.setText("Rate");
		rateButton.setOnClickListener(new MarketLinkListener(this, context, dialog));
		buttons.addView(rateButton);
		Button laterButton = ViewBuilder.button(context);
		laterButton.setText("Later");
		laterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		buttons.addView(laterButton);
		layout.addView(buttons);
		dialog.setContentView(layout);
		dialog.show();
		return dialog;
	}
}
