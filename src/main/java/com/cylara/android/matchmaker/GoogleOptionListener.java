/*
 * OK button of the Google privacy dialog opened from LoginOptionsDialog. It closes the dialog and
 * starts Google+ login through the shared login manager for the stored ActMain.
 */
package com.cylara.android.matchmaker;

import android.content.DialogInterface;

final class GoogleOptionListener implements DialogInterface.OnClickListener {
	final LoginOptionsDialog fragment;
	final ActMain activity;

	GoogleOptionListener(LoginOptionsDialog fragment, ActMain activity) {
		this.fragment = fragment;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		MyApplication.instance.loginManager.loginWithGooglePlus(activity, activity, 1);
	}
}
