/*
 * Runs on the UI thread after FriendsFetchThread and first hides both progress indicators. On 200
 * it stores the users in the activity and, with the fetch time, in ActFriends' static fields. On
 * any other code it shows the server error. It then repopulates the list either way.
 */
package com.cylara.android.matchmaker;

import android.view.View;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class FriendsResultTask implements Runnable
{
	final ActFriends friends;
	private int responseCode;
	private JSONObject response;
	private ArrayList<User> users;
	
	public FriendsResultTask(ActFriends friends, int responseCode, JSONObject response, ArrayList<User> users)
	{
		this.friends = friends;
		this.responseCode = responseCode;
		this.response = response;
		this.users = users;
	}
	
	@Override
	public void run()
	{
		friends.hideProgress();
		friends.findViewById(R.id.busy).setVisibility(View.GONE);

		if (responseCode != HttpURLConnection.HTTP_OK)
		{
			ApiClient.showServerError(friends, responseCode, response, true);
		}
		else
		{
			// Static fields, so they are shared by every ActFriends instance.
			ActFriends.lastFetchTime = System.currentTimeMillis();
			ActFriends.cachedUsers = users;
			friends.users = users;
		}

		// Called on both paths, so after an error the list shows whatever friends.users already
		// held.
		friends.populateList();
	}
}
