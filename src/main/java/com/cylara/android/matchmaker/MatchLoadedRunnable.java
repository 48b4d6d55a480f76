/*
 * Shows the match fetched by MatchFetchThread. After hiding the busy indicator, it either reports
 * the server error or opens the get-together screen for the match alone.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class MatchLoadedRunnable implements Runnable {
    final AlertsFragment fragment;
    private int responseCode;
    private JSONObject response;
    private Match match;

    public MatchLoadedRunnable(AlertsFragment fragment, int responseCode, JSONObject response, Match match) {
        this.fragment = fragment;
        this.responseCode = responseCode;
        this.response = response;
        this.match = match;
    }

    public final void run() {
        ActMain actMain = (ActMain)fragment.getActivity();
        // Nothing is shown once the fragment has left its activity.
        if (actMain == null)
            return;
        actMain.hideBusy();

        if (this.responseCode != HttpURLConnection.HTTP_OK) {
            ApiClient.showServerError(actMain, this.responseCode, this.response, false);
        } else if (this.match != null) {
            // With no get-together, these calls pass null for the get-together, users,
            // attendances, venue and tab. The venue list comes from the activity's own
            // collectVenues() rather than from the server.
            ActGetTogether.launch(actMain, null, actMain.teams, this.match, null, null, null, actMain.collectVenues(), null);
        }
    }
}
