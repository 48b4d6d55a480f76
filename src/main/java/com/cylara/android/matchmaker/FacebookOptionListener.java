/*
 * OK button of the Facebook privacy dialog opened from LoginOptionsDialog. It closes the dialog
 * and starts Facebook login through the shared login manager for the stored ActMain.
 */
package com.cylara.android.matchmaker;

import android.content.DialogInterface;

final class FacebookOptionListener implements DialogInterface.OnClickListener {
	final LoginOptionsDialog fragment;
	final ActMain activity;

	FacebookOptionListener(LoginOptionsDialog fragment, ActMain activity) {
		this.fragment = fragment;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		MyApplication.instance.loginManager.loginWithFacebook(activity, activity, 1);
	}
}
