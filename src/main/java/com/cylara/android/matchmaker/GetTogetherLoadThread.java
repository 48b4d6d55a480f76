/*
 * Runs one get-together request off the UI thread, with the method, path and JSON body chosen by
 * the caller. From a 200 or 201 answer it parses users, the get-together, attendances and venues,
 * then posts them all in a GetTogetherLoadResult on the activity's UI thread. An exception resets
 * the code to 0 and turns the response into error JSON.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class GetTogetherLoadThread extends Thread
{
	private ActGetTogether activity;
	private String path;
	private String method;
	private String authHeader;
	private JSONObject body;
	
	public GetTogetherLoadThread(ActGetTogether activity, String path, String method,
		String authHeader, JSONObject body)
	{
		this.activity = activity;
		this.path = path;
		this.method = method;
		this.authHeader = authHeader;
		this.body = body;
	}

	@Override
	public void run()
	{
		HttpURLConnection conn = null;
		int responseCode = 0;
		JSONObject response;
		ArrayList<User> users = null;
		GetTogether getTogether = null;
		ArrayList<Attendance> attendances = null;
		ArrayList<Venue> venues = null;

		try
		{
			conn = ApiClient.openConnection(ApiClient.getBaseUrl() + path);
			conn.setRequestProperty("Authorization", authHeader);
			ApiClient.writeJsonRequest(conn, body, method);
			responseCode = conn.getResponseCode();
			response = ApiClient.readJsonResponse(conn);

			// Each part is read with optJSONArray or optJSONObject, so a missing key passes null
			// to its parser.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED)
			{
				users = User.fromJsonArray(response.optJSONArray("users"));
				getTogether = GetTogether.fromJson(response.optJSONObject("get_together"));
				attendances = Attendance.fromJsonArray(response.optJSONArray("attendances"));
				venues = Venue.fromJsonArray(response.optJSONArray("venues"));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			response = ApiClient.exceptionToJson(ex);
			// Reset so that a parse failure after a 200 or 201 reaches the result as a failure,
			// whatever was parsed before it.
			responseCode = 0;
		}

		ApiClient.disconnectQuietly(conn);

		// Without an activity the outcome is dropped.
		if (activity != null)
			activity.runOnUiThread(new GetTogetherLoadResult(activity, responseCode,
				response, users, getTogether, attendances, venues));
	}
}
