/*
 * Dialog that offers e-mail, Facebook, Google or Twitter login from the main screen. show closes
 * the navigation drawers and passes the title through the arguments; onCreate reads it back and
 * onCreateView puts it in the layout's own title view. A social choice dismisses this dialog and
 * opens a privacy dialog whose OK listener starts that provider's login. The e-mail choice goes
 * straight to the e-mail login screen.
 */
package com.cylara.android.matchmaker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public final class LoginOptionsDialog extends DialogFragment implements View.OnClickListener {
	private String title;

	public static void show(ActMain activity, String title) {
		// The drawers are closed first so the drawer is not left open behind the dialog.
		activity.drawerLayout.closeDrawers();
		LoginOptionsDialog dialog = new LoginOptionsDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		dialog.setArguments(args);
		// The fragment is shown with an empty tag.
		dialog.show(activity.getSupportFragmentManager(), "");
	}

	@Override
	public final void onClick(View v) {
		// The activity is read before dismiss(), so the listeners keep a reference to it after
		// this fragment detaches.
		ActMain activity = (ActMain)getActivity();
		switch (v.getId()) {
			case R.id.email:
				dismiss();
				// The e-mail screen opens with an empty address prefilled, unlike the onboarding
				// path, which passes the typed address.
				ActLoginEmail.start(activity, "", activity.teams);
				break;
			case R.id.facebook:
				// This dialog is dismissed before the privacy dialog is built, so only one dialog
				// is visible at a time.
				dismiss();
				(new AlertDialog.Builder(getActivity(), R.style.MyDialog))
					.setTitle(R.string.PrivacyInformation)
					.setMessage(R.string.Facebook_blurb)
					.setPositiveButton(android.R.string.ok, new FacebookOptionListener(this, activity))
					.setNegativeButton(android.R.string.cancel, null)
					.create().show();
				break;
			case R.id.google:
				dismiss();
				(new AlertDialog.Builder(getActivity(), R.style.MyDialog))
					.setTitle(R.string.PrivacyInformation)
					.setMessage(R.string.Google_blurb)
					.setPositiveButton(android.R.string.ok, new GoogleOptionListener(this, activity))
					.setNegativeButton(android.R.string.cancel, null)
					.create().show();
				break;
			case R.id.twitter:
				dismiss();
				(new AlertDialog.Builder(getActivity(), R.style.MyDialog))
					.setTitle(R.string.PrivacyInformation)
					.setMessage(R.string.Twitter_blurb)
					.setPositiveButton(android.R.string.ok, new TwitterOptionListener(this, activity))
					.setNegativeButton(android.R.string.cancel, null)
					.create().show();
				break;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getArguments().getString("title");
		// setStyle must run before the dialog is created, which is why it is called in onCreate.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialog);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlglogin, container, false);
		((TextView)view.findViewById(R.id.title)).setText(title);
		view.findViewById(R.id.facebook).setOnClickListener(this);
		view.findViewById(R.id.twitter).setOnClickListener(this);
		view.findViewById(R.id.google).setOnClickListener(this);
		view.findViewById(R.id.email).setOnClickListener(this);
		// The layout shows its own title view. The feature must be requested before the dialog's
		// content is set, which is why it is done here.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		return view;
	}
}
