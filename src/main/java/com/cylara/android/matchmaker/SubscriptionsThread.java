/*
 * Reads the user's notification subscriptions on a background thread, first sending an update when
 * a body is given. It hands the code, json and parsed list to SubscriptionsResultRunnable on the
 * UI thread.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class SubscriptionsThread extends Thread
{
	private ActNotifications activity;
	private String authorization, body;

	public SubscriptionsThread(ActNotifications activity, String authorization, String body) {this.activity = activity; this.authorization = authorization; this.body = body;}

	@Override
	public final void run()
	{
		JSONObject json = null;
		int responseCode = 0;
		ArrayList<Subscription> subscriptions = null;
		HttpURLConnection conn = null;

		try
		{
			String apiBase = ApiClient.getBaseUrl();
			conn = ApiClient.openConnection(apiBase + "notify_user/notifications/subscriptions");
			conn.setRequestProperty("Authorization", authorization);

			// With a null body nothing is written and only the reply is read; otherwise body is
			// sent first as a form-encoded PUT.
			if (body != null)
				ApiClient.writeRequest(conn, body, "PUT", "application/x-www-form-urlencoded");

			responseCode = conn.getResponseCode();
			json = ApiClient.readJsonResponse(conn);

			if (responseCode == HttpURLConnection.HTTP_OK){
				subscriptions = Subscription.fromJsonArray(json.optJSONArray("subscriptions"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception gives code 0 and a json that describes it.
			json = ApiClient.exceptionToJson(e);
			responseCode = 0;
		}

		ApiClient.disconnectQuietly(conn);
		activity.runOnUiThread(new SubscriptionsResultRunnable(activity, responseCode, json, subscriptions));
	}
}
