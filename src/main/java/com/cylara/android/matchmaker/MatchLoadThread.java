/*
 * Fetches the get-togethers for one match on a background thread, using the given Authorization
 * header. It passes the code, json and the four parsed lists to MatchDataRunnable on the UI
 * thread.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class MatchLoadThread extends Thread
{
	private ActMatch activity;
	private int matchId;
	private String authorization;

	public MatchLoadThread(ActMatch activity, int matchId, String authorization) {
		this.activity = activity;
		this.matchId = matchId;
		this.authorization = authorization;
	}

	@Override
	public final void run()
	{
		JSONObject json = null;
		int responseCode = 0;
		ArrayList<User> users = null;
		ArrayList<GetTogether> getTogethers = null;
		ArrayList<Attendance> attendances = null;
		ArrayList<Venue> venues = null;
		HttpURLConnection conn = null;

		try
		{
			String urlBase = ApiClient.getBaseUrl();
			// The q[match_id_eq] query parameter carries matchId.
			conn = ApiClient.openConnection(urlBase + "api/v1/my/get_togethers.json?q[match_id_eq]=" + matchId);
			conn.setRequestProperty("Authorization", authorization);
			responseCode = conn.getResponseCode();
			json = ApiClient.readJsonResponse(conn);

			// The lists are parsed only on 200; otherwise they stay null and json holds the
			// server's reply.
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				users = User.fromJsonArray(json.optJSONArray("users"));
				getTogethers = GetTogether.fromJsonArray(json.optJSONArray("get_togethers"));
				attendances = Attendance.fromJsonArray(json.optJSONArray("attendances"));
				venues = Venue.fromJsonArray(json.optJSONArray("venues"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// An exception replaces json with a description of it and sets the code to 0, which
			// the runnable treats as an error.
			json = ApiClient.exceptionToJson(e);
			responseCode = 0;
		}

		ApiClient.disconnectQuietly(conn);

		activity.runOnUiThread(new MatchDataRunnable(activity, responseCode, json, users, getTogethers, attendances, venues));
	}
}
