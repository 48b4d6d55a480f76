/*
 * Fetches a single match on a background thread and passes the outcome to MatchLoadedRunnable on
 * the UI thread. No authorization header is set on this request. The "match" object is parsed only
 * on HTTP 200, and any exception, including a missing "match" key, yields code 0 with the
 * exception as JSON.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class MatchFetchThread extends Thread {
    private AlertsFragment fragment;
    private int matchId;

    public MatchFetchThread (AlertsFragment fragment, int matchId) {
        this.fragment = fragment;
        this.matchId = matchId;
    }

    public final void run() {
        Match match = null;
        int responseCode = 0;
        HttpURLConnection urlConnection = null;
        JSONObject response;
        try {
            urlConnection = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/matches/" + this.matchId + ".json");
            responseCode = urlConnection.getResponseCode();
            response = ApiClient.readJsonResponse(urlConnection);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                match = Match.fromJson(response.getJSONObject("match"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = ApiClient.exceptionToJson(e);
            responseCode = 0;
        }
        ApiClient.disconnectQuietly(urlConnection);
        Activity activity = this.fragment.getActivity();
        // If the fragment has no activity when the request ends, nothing is posted.
        if (activity != null) {
            activity.runOnUiThread(new MatchLoadedRunnable(this.fragment, responseCode, response, match));
        }
    }
}
