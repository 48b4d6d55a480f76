/*
 * Applies a SubscriptionsThread result on the UI thread. On 200 it appends a local map chat entry,
 * built from the mapchatPushNotify preference, to the fetched list and stores the list on the
 * activity. Any other code shows the server error. The list is shown in both cases.
 */
package com.cylara.android.matchmaker;

import android.view.View;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class SubscriptionsResultRunnable implements Runnable
{
	final ActNotifications notifications;
	private int responseCode;
	private JSONObject json;
	private ArrayList<Subscription> subscriptions;

	public SubscriptionsResultRunnable(ActNotifications notifications, int responseCode, JSONObject json, ArrayList<Subscription> subscriptions) {
		this.notifications = notifications;
		this.responseCode = responseCode;
		this.json = json;
		this.subscriptions = subscriptions;
	}

	@Override
	public final void run()
	{
		notifications.findViewById(R.id.busy).setVisibility(View.GONE);

		if (responseCode != HttpURLConnection.HTTP_OK)
		{
			ApiClient.showServerError(notifications, responseCode, json, true);
		}
		else
		{
			// MapChat is special and is always included
			Subscription mapChat = new Subscription();
			// This entry's status comes from the local preference, not from the server response.
			mapChat.status = MyApplication.instance.prefs.mapchatPushNotify;
			mapChat.description = notifications.getString(R.string.MapChatNotifications);
			mapChat.type = "mapchat";
			// Appended last, so it always appears at the bottom of the list. A 200 without a
			// subscriptions array lists it alone.
			if (subscriptions == null)
				subscriptions = new ArrayList<Subscription>();
			subscriptions.add(mapChat);

			notifications.subscriptions = subscriptions;
		}
		// On error this shows whatever list the activity already had.
		ActNotifications.showSubscriptions(notifications);
	}
}
