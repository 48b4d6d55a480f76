/*
 * Joins a get-together with two authorized requests on a background thread. It first POSTs body to
 * the get-together's attendances. If that returns 200 or 201, it GETs the get-together itself and
 * parses its users, details and attendances. The final code, json and parsed data go to
 * JoinGetTogetherResultRunnable on the UI thread.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class JoinGetTogetherThread extends Thread
{
	private ActPromptJoinGetTogether activity;
	private int getTogetherId;
	private String authorization;
	private JSONObject body;

	public JoinGetTogetherThread(ActPromptJoinGetTogether activity, String authorization, int getTogetherId, JSONObject body)
	{
		this.activity = activity;
		this.authorization = authorization;
		this.getTogetherId = getTogetherId;
		this.body = body;
	}

	@Override
	public final void run()
	{
		JSONObject json = null;
		int responseCode = 0;
		HttpURLConnection conn = null;
		ArrayList<User> users = null;
		GetTogether getTogether = null;
		ArrayList<Attendance> attendances = null;

		try
		{
			String urlBase = ApiClient.getBaseUrl();
			conn = ApiClient.openConnection(urlBase + "api/v1/my/get_togethers/" + getTogetherId + "/attendances.json");
			conn.setRequestProperty("Authorization", authorization);
			ApiClient.writeJsonRequest(conn, body, "POST");
			responseCode = conn.getResponseCode();
			// If the POST fails, its code and json are what reach the result runnable, and the
			// second request is skipped.
			json = ApiClient.readJsonResponse(conn);

			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED)
			{
				// conn is overwritten here, so disconnectQuietly below applies only to this second
				// connection.
				conn = ApiClient.openConnection(urlBase + "api/v1/my/get_togethers/" + getTogetherId + ".json");
				conn.setRequestProperty("Authorization", authorization);
				responseCode = conn.getResponseCode();
				json = ApiClient.readJsonResponse(conn);

				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED)
				{
					// optJSONArray and optJSONObject return null for missing keys, and that null
					// is passed on to the parsers.
					users = User.fromJsonArray(json.optJSONArray("users"));
					getTogether = GetTogether.fromJson(json.optJSONObject("get_together"));
					attendances = Attendance.fromJsonArray(json.optJSONArray("attendances"));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Replaces the server JSON with a description of the exception, and the code with 0.
			json = ApiClient.exceptionToJson(e);
			responseCode = 0;
		}

		ApiClient.disconnectQuietly(conn);

		// With a null activity the result is dropped.
		if (activity != null)
			activity.runOnUiThread(new JoinGetTogetherResultRunnable(activity, responseCode, json, users, getTogether, attendances));
	}
}
