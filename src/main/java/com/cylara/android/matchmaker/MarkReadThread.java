/*
 * Marks one notification as read on the server from a background thread, then reports the outcome
 * on the UI thread. It PUTs a JSON body holding the single id in an ids array, sending the stored
 * token as the Authorization header. The status code and the parsed or error JSON go to a
 * ResponseErrorRunnable for the AlertsFragment.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarkReadThread extends Thread
{
	// This is a pointer to the fragment that created this MarkReadThread
	private AlertsFragment fragment;
	private String authToken;
	private int notificationId;

	public MarkReadThread(AlertsFragment fragment, String authToken, int notificationId)
	{
		this.fragment = fragment;
		this.authToken = authToken;
		this.notificationId = notificationId;
	}

	@Override
	public final void run()
	{
		// Stays 0 if the request fails before a status is read.
		int responseCode = 0;
		JSONObject response;
		HttpURLConnection connection = null;
		try
		{
			connection = ApiClient.openConnection(ApiClient.getBaseUrl() + "notify_user/notifications/mark_read.json");
			connection.setRequestProperty("Authorization", this.authToken);
			final JSONArray ids;
			ids = new JSONArray();
			ids.put(this.notificationId);
			
			final JSONObject jo = new JSONObject();
			jo.put("ids", ids);
			ApiClient.writeJsonRequest(connection, jo, "PUT");
			responseCode = connection.getResponseCode();
			response = ApiClient.readJsonResponse(connection);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception on the way, including JSON building, is turned into JSON by
			// exceptionToJson, so response is set on every path.
			response = ApiClient.exceptionToJson(e);
		}
		// Runs on both success and failure; connection is still null here if openConnection
		// threw.
		ApiClient.disconnectQuietly(connection);
		
		final Activity activity = this.fragment.getActivity();
		// Nothing is reported once the fragment has no activity.
		if (activity != null)
		{
			activity.runOnUiThread(new ResponseErrorRunnable(this.fragment, responseCode, response));
		}
	}
}
