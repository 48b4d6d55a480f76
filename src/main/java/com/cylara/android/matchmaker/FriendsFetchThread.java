/*
 * Fetches the signed-in account's users off the UI thread: up to 500, excluding the given user id,
 * narrowed by an extra query filter. On 200 it sorts them, then always posts a FriendsResultTask
 * to ActFriends on the UI thread. A failure leaves users null and the code at 0.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

final class FriendsFetchThread extends Thread
{
	private ActFriends friends;
	private int userId;
	private String authHeader;
	private String queryFilter;
	
	public FriendsFetchThread(ActFriends friends, int userId, String authHeader, String queryFilter)
	{
		this.friends = friends;
		this.userId = userId;
		this.authHeader = authHeader;
		this.queryFilter = queryFilter;
	}

	@Override
	public void run()
	{
		ArrayList<User> users = null;
		HttpURLConnection ucn = null;
		int responseCode = 0;
		JSONObject response;

		try
		{
			// queryFilter is appended raw after the id, so a non-empty filter needs its own
			// leading "&". For example, userId 7 with an empty filter ends the URL in id_not_eq=7.
			ucn = ApiClient.openConnection(
				ApiClient.getBaseUrl() + "api/v2/my/users.json?per_page=500&id_not_eq=" + userId + queryFilter
			);

			ucn.setRequestProperty("Authorization", authHeader);
			responseCode = ucn.getResponseCode();
			response = ApiClient.readJsonResponse(ucn);
			
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				users = User.fromJsonArray(response.optJSONArray("users"));
				// Sorted by User's natural ordering.
				Collections.sort(users);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			response = ApiClient.exceptionToJson(ex);
			// Reset so that a failure after a 200 status is not taken as success.
			responseCode = 0;
		}

		ApiClient.disconnectQuietly(ucn);
		friends.runOnUiThread(new FriendsResultTask(friends, responseCode,
			response, users));
	}
}
