/*
 * Sends a JSON PUT to the given API path off the UI thread and parses the "attendance" object from
 * a 200 or 201 answer. It then hands the code, response and attendance to an
 * AttendanceUpdateResult on the activity's UI thread. An exception turns the response into error
 * JSON, and the code keeps whatever was read before the failure, or 0 if nothing was read.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class AttendanceUpdateThread extends Thread
{
	private ActGetTogether activity;
	private String path;
	private String authHeader;
	private JSONObject body;

	public AttendanceUpdateThread(ActGetTogether activity, String path,
		String authHeader, JSONObject body)
	{
		this.activity = activity;
		this.path = path;
		this.authHeader = authHeader;
		this.body = body;
	}

	@Override
	public void run()
	{
		HttpURLConnection conn = null;
		int responseCode = 0;
		JSONObject response;
		Attendance attendance = null;

		try
		{
			conn = ApiClient.openConnection(ApiClient.getBaseUrl() + path);
			conn.setRequestProperty("Authorization", authHeader);
			ApiClient.writeJsonRequest(conn, body, "PUT");
			responseCode = conn.getResponseCode();
			response = ApiClient.readJsonResponse(conn);

			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED)
				attendance = Attendance.fromJson(response.optJSONObject("attendance"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			response = ApiClient.exceptionToJson(ex);
		}

		// Runs after success and failure alike; conn is still null if openConnection threw.
		ApiClient.disconnectQuietly(conn);

		// Without an activity the outcome is dropped.
		if (activity != null)
			activity.runOnUiThread(new AttendanceUpdateResult(activity,
				responseCode, response, attendance));
	}
}
