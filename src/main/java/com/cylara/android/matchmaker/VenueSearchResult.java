/*
 * Delivers venue search results on the UI thread. On 200 it stores the list as the activity's
 * venueOptions and asks the "pickplace" fragment, if present, to show it. Any other code shows the
 * server error and leaves venueOptions unchanged.
 */
package com.cylara.android.matchmaker;

import android.support.v4.app.Fragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class VenueSearchResult implements Runnable
{
	final ActGetTogether together;
	private int responseCode;
	private JSONObject response;
	private ArrayList<Venue> venues;
	
	public VenueSearchResult(ActGetTogether together, int responseCode, JSONObject response, ArrayList<Venue> venues)
	{
		this.together = together;
		this.responseCode = responseCode;
		this.response = response;
		this.venues = venues;
	}
	
	@Override
	public void run()
	{
		if (together.isFinishing())
			return;

		// responseCode belongs to the venues lookup, or to the places lookup when the venues lookup
		// failed.
		if (responseCode != HttpURLConnection.HTTP_OK)
			ApiClient.showServerError(together, responseCode, response, true);
		else
		{
			// For a non-empty query, this list ends with the two query-named entries with ids -1
			// and -2 that the search thread appends.
			together.venueOptions = venues;
			Fragment frag = together.getSupportFragmentManager().
				findFragmentByTag("pickplace");

			if (frag != null)
				((PickVenueFragment) frag).showVenueList();
		}
	}
}
