/*
 * OK button of the Twitter privacy dialog opened from LoginOptionsDialog. It closes the dialog and
 * starts Twitter login through the shared login manager for the stored ActMain.
 */
package com.cylara.android.matchmaker;

import android.content.DialogInterface;

final class TwitterOptionListener implements DialogInterface.OnClickListener {
	final LoginOptionsDialog fragment;
	final ActMain activity;

	TwitterOptionListener(LoginOptionsDialog fragment, ActMain activity) {
		this.fragment = fragment;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		MyApplication.instance.loginManager.loginWithTwitter(activity, activity, 1);
	}
}
