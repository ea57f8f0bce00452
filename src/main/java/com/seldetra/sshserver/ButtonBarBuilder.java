package com.seldetra.sshserver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * Inflates the button bar; callers add their buttons to linearLayout_buttonbar_1 and the bar to
 * the parent.
 */
final class ButtonBarBuilder {

	public final LinearLayout build(Context context, ViewGroup parent, WindowManager windowManager) {
		return (LinearLayout) LayoutInflater.from(context).inflate(R.layout.buttonbar, parent, false);
	}
}
