/*
 * Handles the editor action of the onboarding e-mail field. A valid address opens the e-mail login
 * screen with the host ActLogin's teams, and an invalid one shows a short toast.
 */
package com.cylara.android.matchmaker;

import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

final class EmailEditorListener implements TextView.OnEditorActionListener {
	final ActLoginOnboardFragment fragment;

	EmailEditorListener(ActLoginOnboardFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		String email = v.getText().toString();
		if (!ApiClient.isValidEmail(email)) {
			Toast.makeText(fragment.getActivity(), fragment.getString(R.string.InvalidEmail), Toast.LENGTH_SHORT).show();
		} else {
			ActLogin activity = (ActLogin)fragment.getActivity();
			ActLoginEmail.start(activity, email, activity.teams);
		}
		// True is returned for every actionId and for invalid input alike, so the action is always
		// consumed here.
		return true;
	}
}
