/*
 * Builds the venue choices for the pick-place screen off the UI thread from three sources. They
 * are the venues list passed in, the server's venues lookup (by name for a query, otherwise near
 * the coordinates), and, for a query only, a places lookup for bars. Lookup entries are added only
 * if no equal venue is already present, and the list is then sorted. If neither lookup yields a
 * list, a copy of the passed-in venues is used alone. For a non-empty query, two entries named
 * after it are appended last, and the list goes to a VenueSearchResult on the UI thread.
 */
package com.cylara.android.matchmaker;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

final class VenueSearchThread extends Thread
{
	private ActGetTogether activity;
	private ArrayList<Venue> venues;
	private double latitude;
	private double longitude;
	private String query;
	
	public VenueSearchThread(ActGetTogether activity, ArrayList<Venue> venues,
		double latitude, double longitude, String query)
	{
		this.activity = activity;
		this.venues = venues;
		this.latitude = latitude;
		this.longitude = longitude;
		this.query = query;
	}

	@Override
	public void run()
	{
		HttpURLConnection ucn = null;
		int responseCode = 0;
		JSONObject response;
		ArrayList<Venue> results = null;
		ArrayList<Venue> venueOptions = null;
		ArrayList<Venue> placesOptions = null;

		try
		{
			// 1000.0 marks an unknown coordinate
			boolean validCoordinates = latitude != 1000.0 &&
				longitude != 1000.0 &&
				(latitude != 0.0 || longitude != 0.0);

			// validCoordinates is false when either coordinate is 1000.0 or both are exactly 0.0;
			// for example, 0.0 and 12.5 still count as valid.
			String url = ApiClient.getBaseUrl() + "api/v1/venues.json?per_page=25";

			// A query takes precedence over location for the venues lookup. With no query and no
			// valid coordinates, the URL carries only per_page=25.
			if (query.length() > 0)
				url += "&q[name_cont]=" + Uri.encode(query);
			else if (validCoordinates)
				url += "&near[distance]=5000&near[latitude]=" + latitude +
					"&near[longitude]=" + longitude;

			ucn = ApiClient.openConnection(url);
			// No Authorization header is set on either lookup.
			responseCode = ucn.getResponseCode();
			response = ApiClient.readJsonResponse(ucn);

			if (responseCode == HttpURLConnection.HTTP_OK)
				venueOptions = Venue.fromJsonArray(response.optJSONArray("venues"));

			// The places lookup runs only for a query and reuses ucn, once released, for the second
			// connection.
			if (query.length() > 0)
			{
				url = ApiClient.getBaseUrl() + "api/v1/places.json?q[types]=bar&q[keyword]=" +
					Uri.encode(query);

				// For example, query "oak" at 51.5, -0.1 adds q[rankby]=distance and q[location]
				// set to the encoded "51.5,-0.1".
				if (validCoordinates)
					url += "&q[rankby]=distance&q[location]=" +
						Uri.encode(latitude + "," + longitude);

				ApiClient.disconnectQuietly(ucn);
				ucn = ApiClient.openConnection(url);
				int placesCode = ucn.getResponseCode();
				JSONObject placesResponse = ApiClient.readJsonResponse(ucn);

				// Places are used only with status "OK". The places answer stands for the search
				// only when the venues lookup failed, so a failed places lookup keeps the venue
				// matches.
				if (placesCode == HttpURLConnection.HTTP_OK && placesResponse.optString("status").equals("OK"))
					placesOptions = Venue.fromPlacesJsonArray(placesResponse.getJSONArray("results"));
				if (venueOptions == null)
				{
					responseCode = placesCode;
					response = placesResponse;
				}
			}

			// Merging runs when at least one lookup gave a list; otherwise results stays null and
			// falls back below.
			if (venueOptions != null || placesOptions != null)
			{
				Locale primary = Locale.getDefault();
				// Matching is a case-insensitive substring test in the default locale, so "oak"
				// matches "The Oak Tree".
				String queryLowerCase = query.toLowerCase(primary);

				if (query.length() > 0)
				{
					results = new ArrayList<>();

					// With a query, even the passed-in venues are filtered by name. They go in
					// first, so they win over equal entries from the lookups.
					for (Venue v: this.venues)
					{
						if (v.name.toLowerCase(primary).indexOf(queryLowerCase) >= 0)
							results.add(v);
					}

					if (venueOptions != null)
					{
						for (Venue v: venueOptions)
						{
							if (v.name.toLowerCase(primary).indexOf(queryLowerCase) >= 0 &&
									!results.contains(v))
								results.add(v);
						}
					}

					if (placesOptions != null)
					{
						for (Venue v: placesOptions)
						{
							if (v.name.toLowerCase(primary).indexOf(queryLowerCase) >= 0 &&
									!results.contains(v))
								results.add(v);
						}
					}
				}
				else
				{
					// With no query, every passed-in venue is kept, and lookup entries are added
					// unless an equal venue is already present.
					results = new ArrayList<>(this.venues);

					if (venueOptions != null)
					{
						for (Venue v: venueOptions)
						{
							if (!results.contains(v))
								results.add(v);
						}
					}

					if (placesOptions != null)
					{
						for (Venue v: placesOptions)
						{
							if (!results.contains(v))
								results.add(v);
						}
					}
				}

				// Sorted by Venue's natural order, so the insertion order above only decides which
				// of two equal venues is kept.
				Collections.sort(results);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// responseCode is not reset here, so an exception after a 200 venues answer still
			// reaches the result as 200, with the fallback list.
			response = ApiClient.exceptionToJson(ex);
		}

		ApiClient.disconnectQuietly(ucn);
		
		// Reached after an exception or when both lookups failed; the passed-in list is copied so
		// the appends below leave it unchanged.
		if (results == null)
			results = new ArrayList<>(this.venues);

		// Appended after sorting, so the two query-named entries always come last; ids -1 and -2
		// tell them apart from each other and from server venues.
		if (query.length() > 0)
		{
			Venue v = new Venue();
			v.id = -1;
			v.name = query;
			results.add(v);
			v = new Venue();
			v.id = -2;
			v.name = query;
			results.add(v);
		}

		activity.runOnUiThread(new VenueSearchResult(Objects.requireNonNull(activity), responseCode,
			response, results));
	}
}
