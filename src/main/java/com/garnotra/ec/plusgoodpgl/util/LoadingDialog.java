/*
 * Builds and shows a progress dialog in one static call: a LinearLayout row, horizontal by
 * default, holding a ProgressBar and the message, with the title bar removed when no title is
 * given.
 */
package com.garnotra.ec.plusgoodpgl.util;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog with a spinning progress indicator, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
	}

	public static LoadingDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
		LoadingDialog dialog = new LoadingDialog(context);
		// requestWindowFeature must run before setContentView, so the title is settled first; a
		// null or empty title removes the title bar.
		if (TextUtils.isEmpty(title)) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			dialog.setTitle(title);
		}
		LinearLayout layout = new LinearLayout(context);
		ProgressBar progress = new ProgressBar(context);
		progress.setIndeterminate(indeterminate);
		layout.addView(progress);
		TextView text = new TextView(context);
		text.setText(message);
		layout.addView(text);
		dialog.setContentView(layout);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
