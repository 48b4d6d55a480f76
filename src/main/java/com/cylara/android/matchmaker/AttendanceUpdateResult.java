/*
 * Applies the outcome of an attendance PUT on the UI thread. AttendanceUpdateThread builds this
 * task with the response code, the parsed JSON and the parsed Attendance, then posts it through
 * runOnUiThread. On success it stores the attendance in the activity, syncs the notifications
 * switch, refreshes the switches and the "friends" fragment, and resubscribes. On failure it shows
 * the server error.
 */
package com.cylara.android.matchmaker;

import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class AttendanceUpdateResult implements Runnable
{
	final ActGetTogether together;
	private int responseCode;
	private JSONObject response;
	private Attendance attendance;
	
	public AttendanceUpdateResult(ActGetTogether together, int responseCode, JSONObject response, Attendance attendance)
	{
		this.together = together;
		this.responseCode = responseCode;
		this.response = response;
		this.attendance = attendance;
	}

	@Override
	public void run()
	{
		// Skips all UI work once the activity is finishing, since its views and fragments may be
		// going away.
		if (together.isFinishing())
			return;

		together.hideBusy();

		// Both 200 and 201 count as success, but a null attendance is still treated as an error.
		// It is null when the "attendance" object could not be parsed, or when an exception left
		// the code at 0.
		if ((responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) || attendance == null)
			ApiClient.showServerError(together, responseCode, response, true);
		else
		{
			// Stored before refreshSwitches and the fragment refresh so that both see the new
			// attendance.
			together.myAttendance = attendance;
			((SwitchCompat) together.findViewById(R.id.notifications)).
				setChecked(together.myAttendance.notificationEnabled);
			together.refreshSwitches();

			Fragment frag = together.getSupportFragmentManager().
				findFragmentByTag("friends");

			// The fragment exists only once the friends tab has been added; null leaves nothing to
			// refresh.
			if (frag != null)
				((GetTogetherFriendsFragment) frag).refreshView();

			together.resubscribe();
		}
	}
}
