/*
 * Creates a venue by POSTing body as JSON on a background thread and, on 201, parses the venue the
 * server returns. The code, json and venue go to NewVenueResultRunnable on the UI thread.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;
import java.util.Objects;

import org.json.JSONObject;

final class VenueCreateThread extends Thread
{
	private ActNewVenue activity;
	private JSONObject body;

	public VenueCreateThread(ActNewVenue activity, JSONObject body) {this.activity = activity; this.body = body;}

	@Override
	public final void run()
	{
		int responseCode = 0;
		JSONObject json = null;
		Venue createdVenue = null;
		HttpURLConnection conn = null;

		try
		{
			conn = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/venues.json");
			// No Authorization header is set on this request.
			ApiClient.writeJsonRequest(conn, body, "POST");
			responseCode = conn.getResponseCode();
			json = ApiClient.readJsonResponse(conn);

			if (responseCode == HttpURLConnection.HTTP_CREATED){
				// getJSONObject throws when "venue" is missing, and the catch below turns that
				// into code 0.
				createdVenue = Venue.fromJson(json.getJSONObject("venue"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Replaces any server JSON with a description of the exception. responseCode is
			// reset to 0 after the failure.
			json = ApiClient.exceptionToJson(e);
			responseCode = 0;
		}

		ApiClient.disconnectQuietly(conn);

		// With a null activity the result is dropped; requireNonNull cannot fail after this check.
		if (activity != null)
			activity.runOnUiThread(new NewVenueResultRunnable(Objects.requireNonNull(activity), responseCode, json, createdVenue));
	}
}
