/*
 * Dialog offering delete, change and cancel for the get-together shown in ActGetTogether, and each
 * button dismisses the dialog first. Delete marks the activity changed, shows the busy state and
 * starts a GetTogetherDeleteThread, whose result later leaves the screen. Change clears the chosen
 * venue and refreshes the "pickplace" fragment so another place can be picked. The host must be an
 * ActGetTogether for the casts to hold.
 */
package com.cylara.android.matchmaker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class EditGetTogetherDialog extends DialogFragment implements View.OnClickListener
{
	public static void showEditDialog(FragmentActivity activity)
	{
		EditGetTogetherDialog dlg = new EditGetTogetherDialog();
		// Shown with an empty tag, so it cannot be looked up again by tag.
		dlg.show(activity.getSupportFragmentManager(), "");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.frggettogetheredit, container, false);
		v.findViewById(R.id.delete).setOnClickListener(this);
		v.findViewById(R.id.change).setOnClickListener(this);
		v.findViewById(R.id.cancel).setOnClickListener(this);
		getDialog().setTitle(R.string.Edit);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.MyDialog);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.delete:
				this.dismiss();
				ActGetTogether activity = (ActGetTogether) getActivity();
				activity.changed = true;
				activity.showBusy();
				// Reads activity.getTogether.id, so the get-together must already be loaded when
				// delete is pressed.
				new GetTogetherDeleteThread(activity,
					MyApplication.instance.prefs.getAuthHeader(), activity.getTogether.id).start();
				break;
			
			case R.id.change:
				this.dismiss();
				// Reuses the activity variable from the delete case, since switch cases share
				// one scope.
				activity = (ActGetTogether) getActivity();
				// Cleared before refreshView so the picker fragment redraws with no venue chosen.
				activity.venue = null;
				Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("pickplace");

				if (frag != null)
					((PickVenueFragment) frag).refreshView();
				break;
			
			case R.id.cancel:
				this.dismiss();
				break;
		}
	}
}
