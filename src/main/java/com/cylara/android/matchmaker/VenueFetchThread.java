/*
 * Fetches one venue for a check-in suggestion on a background thread. It passes the venue, with
 * the notification's message, to VenueLoadedRunnable on the UI thread. The "venue" object is
 * parsed only on HTTP 200.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.Objects;

import org.json.JSONObject;

final class VenueFetchThread extends Thread {
    private AlertsFragment fragment;
    private int venueId;
    private String message;

    public VenueFetchThread(AlertsFragment fragment, String message, int venueId) {
        this.fragment = fragment;
        this.venueId = venueId;
        // The notification text is not used here; it is only carried to the runnable as the first
        // dialog's question.
        this.message = message;
    }

    public final void run() {
        Venue venue = null;
        int responseCode = 0;
        HttpURLConnection urlConnection = null;
        JSONObject response;
        try {
            urlConnection = ApiClient.openConnection(ApiClient.getBaseUrl () + "api/v1/venues/" + this.venueId + ".json");
            responseCode = urlConnection.getResponseCode();
            response = ApiClient.readJsonResponse(urlConnection);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                venue = Venue.fromJson(response.getJSONObject("venue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = ApiClient.exceptionToJson(e);
        }
        ApiClient.disconnectQuietly(urlConnection);
        Activity activity = this.fragment.getActivity();
        // If the fragment has no activity when the request ends, nothing is posted and the
        // suggestion is never shown.
        if (activity != null) {
            activity.runOnUiThread(new VenueLoadedRunnable(Objects.requireNonNull(this.fragment), responseCode, response, venue, this.message));
        }
    }
}
