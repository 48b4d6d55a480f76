/*
 * Builds the last onboarding page and routes its choices. onCreateView inflates the layout,
 * registers this fragment as click listener for the Facebook, Twitter, Google+ and no-account
 * buttons, and attaches an EmailEditorListener to the e-mail field. Each social button clears the
 * onboarding flag and opens a privacy dialog; only its OK button, through a per-provider confirm
 * listener, starts the login. The no-account button starts an anonymous session at once. The host
 * activity must be an ActLogin, since both this class and its listeners cast getActivity() to it.
 */
package com.cylara.android.matchmaker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

// last onboarding page: log in with a social account or e-mail, or continue without an account
public final class ActLoginOnboardFragment extends Fragment implements View.OnClickListener {
	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
			case R.id.loginWithFacebook:
				// The onboarding flag is cleared before the dialog appears, so it stays cleared
				// even if the user then cancels the privacy dialog.
				SocialLoginManager.setShowOnboarding(getActivity(), false);
				(new AlertDialog.Builder(getActivity(), R.style.MyDialog))
					.setTitle(R.string.PrivacyInformation)
					.setMessage(R.string.Facebook_blurb)
					.setPositiveButton(android.R.string.ok, new FacebookConfirmListener(this))
					.setNegativeButton(android.R.string.cancel, null)
					.create().show();
				break;
			case R.id.loginWithTwitter:
				SocialLoginManager.setShowOnboarding(getActivity(), false);
				(new AlertDialog.Builder(getActivity(), R.style.MyDialog))
					.setTitle(R.string.PrivacyInformation)
					.setMessage(R.string.Twitter_blurb)
					.setPositiveButton(android.R.string.ok, new TwitterConfirmListener(this))
					.setNegativeButton(android.R.string.cancel, null)
					.create().show();
				break;
			case R.id.loginWithGoolePlus:
				SocialLoginManager.setShowOnboarding(getActivity(), false);
				(new AlertDialog.Builder(getActivity(), R.style.MyDialog))
					.setTitle(R.string.PrivacyInformation)
					.setMessage(R.string.Google_blurb)
					.setPositiveButton(android.R.string.ok, new GooglePlusConfirmListener(this))
					.setNegativeButton(android.R.string.cancel, null)
					.create().show();
				break;
			case R.id.continueWithoutanAccount:
				// The host activity is passed both as the context and as the second argument of
				// startAnonymousSession.
				ActLogin activity = (ActLogin)getActivity();
				SocialLoginManager.setShowOnboarding(activity, false);
				SocialLoginManager.startAnonymousSession(activity, activity);
				break;
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is returned unattached, because attachToRoot is false; the fragment manager
		// adds it to the container.
		View view = inflater.inflate(R.layout.pgeonboard5, container, false);
		view.findViewById(R.id.loginWithFacebook).setOnClickListener(this);
		view.findViewById(R.id.loginWithTwitter).setOnClickListener(this);
		view.findViewById(R.id.loginWithGoolePlus).setOnClickListener(this);
		view.findViewById(R.id.continueWithoutanAccount).setOnClickListener(this);
		((EditText)view.findViewById(R.id.loginWithEmail)).setOnEditorActionListener(
			new EmailEditorListener(this)
		);
		// The debug view in the layout is always hidden on this page.
		view.findViewById(R.id.debug).setVisibility(View.GONE);
		return view;
	}
}
