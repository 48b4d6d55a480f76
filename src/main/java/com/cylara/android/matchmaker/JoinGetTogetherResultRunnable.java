/*
 * Applies a JoinGetTogetherThread result on the UI thread. It always hides the busy view and
 * re-enables the join button. It shows the server error unless the code is 200 or 201; otherwise
 * it stores the fetched users, get-together and attendances on the activity and opens the
 * get-together.
 */
package com.cylara.android.matchmaker;

import android.view.View;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class JoinGetTogetherResultRunnable implements Runnable
{
	final ActPromptJoinGetTogether activity;
	private ArrayList<User> users;
	private GetTogether getTogether;
	private ArrayList<Attendance> attendances;
	private JSONObject json;
	private int responseCode;

	public JoinGetTogetherResultRunnable(ActPromptJoinGetTogether activity, int responseCode, JSONObject json, ArrayList<User> users, GetTogether getTogether, ArrayList<Attendance> attendances){
		this.activity = activity;
		this.responseCode = responseCode;
		this.json = json;
		this.users = users;
		this.getTogether = getTogether;
		this.attendances = attendances;
	}

	@Override
	public final void run()
	{
		activity.findViewById(R.id.busy).setVisibility(View.GONE);
		activity.findViewById(R.id.join).setEnabled(true);

		// Code 0, set when the thread caught an exception, also lands here, with json describing
		// that exception.
		if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED)
		{
			ApiClient.showServerError(activity, responseCode, json, true);
		}
		else
		{
			// onJoined runs before the new data is assigned; openGetTogether runs after, so it
			// sees the fresh fields.
			activity.onJoined();
			activity.users = users;
			activity.getTogether = getTogether;
			activity.attendances = attendances;
			activity.openGetTogether();
		}
	}
}
