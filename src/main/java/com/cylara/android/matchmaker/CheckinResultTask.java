/*
 * Runs on the UI thread with the outcome of a check-in post. It hides the busy indicator, then on
 * 200 or 201 applies a single returned venue and collapses the panel; any other code shows a
 * server error.
 */
package com.cylara.android.matchmaker;

import android.view.View;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class CheckinResultTask implements Runnable {
    final CheckinPanel owner;
    private int responseCode;
    private JSONObject response;
    private ArrayList<Venue> venues;
    private String comment;

    public CheckinResultTask(CheckinPanel owner, int responseCode, JSONObject response, ArrayList<Venue> venues, String comment) {
        this.owner = owner;
        this.responseCode = responseCode;
        this.response = response;
        this.venues = venues;
        this.comment = comment;
    }

    @Override
    public final void run() {
        owner.activity.findViewById(R.id.busy).setVisibility(View.GONE);
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
            if (venues != null && venues.size() == 1) {
                Venue ven = venues.get(0);
                // The venue is passed on only if it has an id and the panel's venue was unsaved
                // (id 0 or below) or its rating changed; a result with zero or several venues is
                // ignored.
                if (ven.id != 0 && (owner.venue.id <= 0 || owner.venue.rating != ven.rating)) {
                    owner.listener.onVenueSelected(ven);
                }
            }
            owner.collapse(comment);
        } else {
            ApiClient.showServerError(owner.activity, responseCode, response, true);
        }
    }
}
