/*
 * Handles the outcome of GetTogetherFetchThread on the UI thread. It hides the busy indicator,
 * then shows a deleted-meetup dialog on 404 or the general server error for any other failure. On
 * success it launches the get-together screen with the fetched data and the requested tab.
 */
package com.cylara.android.matchmaker;

import android.support.v7.app.AlertDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class GetTogetherLoadedRunnable implements Runnable {
    final AlertsFragment fragment;
    private int responseCode;
    private JSONObject response;
    private GetTogether getTogether;
    private ArrayList<Venue> venues;
    private ArrayList<User> users;
    private ArrayList<Attendance> attendances;
    private Match match;
    private String tab;

    public GetTogetherLoadedRunnable(AlertsFragment fragment, int responseCode, JSONObject response, GetTogether getTogether, ArrayList<Venue> venues, ArrayList<User> users, ArrayList<Attendance> attendances, Match match, String tab) {
        this.fragment = fragment;
        this.responseCode = responseCode;
        this.response = response;
        this.getTogether = getTogether;
        this.venues = venues;
        this.users = users;
        this.attendances = attendances;
        this.match = match;
        this.tab = tab;
    }

    public final void run() {
        ActMain actMain = (ActMain)this.fragment.getActivity();
        if (actMain != null) {
            actMain.hideBusy();
        }
        // Code 0 from a failed fetch also lands here and goes to showServerError.
        if (this.responseCode != HttpURLConnection.HTTP_OK) {
            if (this.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // The dialog needs a live activity, so it is skipped when the fragment has left
                // its activity or the activity is finishing.
                if (actMain != null && !actMain.isFinishing()) {
                    new AlertDialog.Builder(this.fragment.getActivity(), R.style.MyDialog).setMessage(R.string.Thismeetupappearstohavebeendelted).setPositiveButton(android.R.string.ok, null).create().show();
                }
            } else {
                ApiClient.showServerError(actMain, this.responseCode, this.response, false);
            }
        } else if (this.getTogether != null && this.venues != null && this.users != null && this.attendances != null && this.match != null) {
            ActGetTogether.launch(actMain, getTogether, actMain.teams, this.match, this.users, this.attendances, Venue.findById(this.venues, this.getTogether.venueId), this.venues, this.tab);
        }

    }
}
