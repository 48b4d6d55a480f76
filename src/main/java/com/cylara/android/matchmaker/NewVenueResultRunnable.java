/*
 * Reports a VenueCreateThread result on the UI thread. Only 201 counts as success: the created
 * venue is returned to the caller under the "venue" extra with RESULT_OK and the screen closes.
 * Any other code shows the server error.
 */
package com.cylara.android.matchmaker;

import android.content.Intent;
import android.view.View;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class NewVenueResultRunnable implements Runnable
{
	final ActNewVenue activity;
	private int responseCode;
	private JSONObject json;
	private Venue createdVenue;

	public NewVenueResultRunnable(ActNewVenue activity, int responseCode, JSONObject json, Venue createdVenue)
	{
		this.activity = activity;
		this.responseCode = responseCode;
		this.json = json;
		this.createdVenue = createdVenue;
	}

	@Override
	public final void run()
	{
		// The busy view is left alone once the activity is finishing.
		if (!activity.isFinishing())
			activity.findViewById(R.id.busy).setVisibility(View.GONE);

		if (responseCode != HttpURLConnection.HTTP_CREATED)
		{
			// false is passed here, whereas the other result runnables in this package pass true.
			ApiClient.showServerError(activity, responseCode, json, false);
		}
		else
		{
			Intent intent = new Intent();
			intent.putExtra("venue", createdVenue);
			activity.setResult(ActNewVenue.RESULT_OK, intent);
			activity.finish();
		}
	}
}
