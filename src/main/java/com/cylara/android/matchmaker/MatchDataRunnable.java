/*
 * Applies a MatchLoadThread result on the UI thread. It hides the busy view and tells the activity
 * loading has ended. For any code other than 200 it shows the server error; otherwise it replaces
 * the activity's users, get-togethers, attendances and venues. The list is refreshed in both
 * cases.
 */
package com.cylara.android.matchmaker;

import android.view.View;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class MatchDataRunnable implements Runnable
{
	final ActMatch activity;
	private ArrayList<User> users;
	private ArrayList<GetTogether> getTogethers;
	private ArrayList<Attendance> attendances;
	private ArrayList<Venue> venues;
	private JSONObject json;
	private int responseCode;

	public MatchDataRunnable(ActMatch activity, int responseCode, JSONObject json, ArrayList<User> users, ArrayList<GetTogether> getTogethers, ArrayList<Attendance> attendances, ArrayList<Venue> venues) {
		this.activity = activity;
		this.responseCode = responseCode;
		this.json = json;
		this.users = users;
		this.getTogethers = getTogethers;
		this.attendances = attendances;
		this.venues = venues;
	}

	@Override
	public final void run()
	{
		activity.findViewById(R.id.busy).setVisibility(View.GONE);

		// Called before the outcome is checked, so it runs on failure as well.
		activity.onGetTogethersLoaded();
		if (responseCode != HttpURLConnection.HTTP_OK)
		{
			ApiClient.showServerError(activity, responseCode, json, true);
		}
		else
		{
			activity.users = users;
			activity.getTogethers = getTogethers;
			activity.attendances = attendances;
			activity.venueList = venues;
		}

		// On failure the list is redrawn from the data the activity already had.
		activity.refreshList();
	}
}
