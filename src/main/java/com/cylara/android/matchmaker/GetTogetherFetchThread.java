/*
 * Fetches one of the user's get-togethers on a background thread, together with its venues, users,
 * attendances and matches. It passes them to GetTogetherLoadedRunnable on the UI thread. The
 * request carries the authorization header given by AlertsFragment, and the tab name passes
 * through unchanged for the screen that opens. The body is parsed only on HTTP 200, and any
 * exception becomes code 0 with the exception as JSON.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class GetTogetherFetchThread extends Thread {
    private AlertsFragment fragment;
    private int getTogetherId;
    private String authorization;
    private String tab;

    public GetTogetherFetchThread (AlertsFragment fragment, String auth, int getTogetherId, String tab) {
        this.fragment = fragment;
        this.authorization = auth;
        this.getTogetherId = getTogetherId;
        this.tab = tab;
    }

    public final void run() {
        ArrayList<Attendance> attendances = null;
        GetTogether getTogether = null;
        ArrayList<User> users = null;
        ArrayList<Venue> venues = null;
        Match match = null;
        ArrayList<Match> matches = null;
        int responseCode = 0;
        HttpURLConnection urlConnection = null;
        JSONObject response;
        try {
            urlConnection = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/my/get_togethers/" + this.getTogetherId + ".json");
            // Must come before getResponseCode, which sends the request. HttpURLConnection rejects
            // request properties once it is connected.
            urlConnection.setRequestProperty("Authorization", this.authorization);
            responseCode = urlConnection.getResponseCode();
            response = ApiClient.readJsonResponse(urlConnection);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // getJSONObject throws when "get_together" is absent. The catch then replaces
                // response and resets responseCode to 0, so the runnable reports the error.
                getTogether = GetTogether.fromJson(response.getJSONObject("get_together"));
                // These lists use optJSONArray, so a missing key passes null to fromJsonArray. If
                // a list ends up null, the runnable opens nothing.
                venues = Venue.fromJsonArray(response.optJSONArray("venues"));
                users = User.fromJsonArray(response.optJSONArray("users"));
                attendances = Attendance.fromJsonArray(response.optJSONArray("attendances"));
                matches = Match.fromJsonArray(response.optJSONArray("matches"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = ApiClient.exceptionToJson(e);
            responseCode = 0;
        }
        ApiClient.disconnectQuietly(urlConnection);
        Activity activity = this.fragment.getActivity();
        if (activity != null) {
            // Only the first match is forwarded. With no matches, match stays null and the
            // runnable will not launch the screen.
            if (matches != null && matches.size() > 0) {
                match = matches.get(0);
            }

            activity.runOnUiThread(new GetTogetherLoadedRunnable(this.fragment, responseCode, response, getTogether, venues, users, attendances, match, this.tab));
        }

    }
}
