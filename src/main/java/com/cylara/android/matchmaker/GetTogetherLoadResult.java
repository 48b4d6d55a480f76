/*
 * Applies a loaded get-together to ActGetTogether on the UI thread, but only on 200 or 201 with a
 * parsed get-together. It stores the get-together, users and attendances, sorts the attendances
 * with the activity as comparator and extracts the user's own entries. It then syncs both
 * switches, refreshes the "friends" and "pickplace" fragments when present, rebuilds the menu and
 * resubscribes. Texts queued meanwhile are then sent. Any other outcome shows the server error.
 */
package com.cylara.android.matchmaker;

import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

final class GetTogetherLoadResult implements Runnable
{
	final ActGetTogether together;
	private int responseCode;
	private JSONObject response;
	private ArrayList<User> users;
	private GetTogether getTogether;
	private ArrayList<Attendance> attendances;
	private ArrayList<Venue> venues;
	
	public GetTogetherLoadResult(ActGetTogether together, int responseCode, JSONObject response,
		ArrayList<User> users, GetTogether getTogether, ArrayList<Attendance> attendances, ArrayList<Venue> venues)
	{
		this.together = together;
		this.responseCode = responseCode;
		this.response = response;
		this.users = users;
		this.getTogether = getTogether;
		this.attendances = attendances;
		this.venues = venues;
	}

	@Override
	public void run()
	{
		if (together.isFinishing())
			return;

		together.hideBusy();

		if ((responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) || getTogether == null)
		{
			ApiClient.showServerError(together, responseCode, response, true);
		}
		else
		{
			together.getTogether = getTogether;

			// The venue is taken only when exactly one is returned; zero or several leave
			// together.venue as it was.
			if (venues != null && venues.size() == 1)
				together.venue = venues.get(0);

			together.users = users;
			together.attendances = attendances;
			// The activity is the comparator here, and Collections.sort needs a non-null
			// attendances list.
			Collections.sort(attendances, together);
			// Runs before the notifications switch reads together.myAttendance, so that field must
			// be non-null by then.
			together.extractOwnEntries();
			((SwitchCompat) together.findViewById(R.id.private_)).
				setChecked(getTogether.isPrivate);
			((SwitchCompat) together.findViewById(R.id.notifications)).
				setChecked(together.myAttendance.notificationEnabled);
			together.refreshSwitches();

			Fragment frag = together.getSupportFragmentManager().
				findFragmentByTag("friends");

			if (frag != null)
				((GetTogetherFriendsFragment) frag).refreshView();

			frag = together.getSupportFragmentManager().
				findFragmentByTag("pickplace");

			if (frag != null)
				((PickVenueFragment) frag).refreshView();

			// Asks the support library to rebuild the options menu now that the get-together is
			// set.
			together.supportInvalidateOptionsMenu();
			together.resubscribe();

			boolean hasPending;

			// Only the size is read under the lock, and sendText is called outside it.
			synchronized (together.pendingTexts)
			{
				hasPending = together.pendingTexts.size() > 0;
			}

			// With at least one queued text, sendText is called with null rather than with a new
			// text.
			if (hasPending)
				together.sendText(null);
		}
	}
}
