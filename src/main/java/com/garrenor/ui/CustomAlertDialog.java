/*
 * AlertDialog whose one-argument constructor always applies the TransBgDialog style; the
 * two-argument constructor passes any theme through.
 */
package com.garrenor.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.garrenor.joke.R;

public class CustomAlertDialog extends AlertDialog {

	public CustomAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomAlertDialog(Context context) {
		super(context, R.style.TransBgDialog);
	}
}
