/*
 * OK button of the Twitter privacy dialog on the onboarding page. It closes the dialog and starts
 * Twitter login through the shared login manager for the host ActLogin.
 */
package com.cylara.android.matchmaker;

import android.content.DialogInterface;

final class TwitterConfirmListener implements DialogInterface.OnClickListener {
	final ActLoginOnboardFragment fragment;

	TwitterConfirmListener(ActLoginOnboardFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		ActLogin activity = (ActLogin)fragment.getActivity();
		MyApplication.instance.loginManager.loginWithTwitter(activity, activity, 1);
	}
}
