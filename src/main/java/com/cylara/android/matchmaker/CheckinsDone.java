/*
 * Carries the result of a check-ins request into ActCheckins as a Runnable, so it must run on the
 * UI thread because it touches views. run clears the loading flag and hides the busy view. On any
 * non-200 code it shows the server error; otherwise it replaces the activity's users and checkins.
 * It refreshes the list in both cases, so after an error the list redraws from the previous data.
 */
package com.cylara.android.matchmaker;

import android.view.View;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class CheckinsDone implements Runnable {

    final ActCheckins activity;
    private int responseCode;
    private JSONObject response;
    private ArrayList<User> users;
    private ArrayList<Checkin> checkinList;

    public CheckinsDone(ActCheckins activity, int responseCode, JSONObject response, ArrayList users, ArrayList checkinList) {
        this.activity = activity;
        this.responseCode = responseCode;
        this.response = response;
        this.users = users;
        this.checkinList = checkinList;
    }

    @Override
    public final void run() {
        activity.loading = false;

        // Hide the progress indicator.
        activity.findViewById(R.id.busy).setVisibility(View.GONE);

        if (responseCode != HttpURLConnection.HTTP_OK) {
            ApiClient.showServerError(activity, responseCode, response, true);
        } else {
            activity.users = users;
            activity.checkins = checkinList;
        }
        activity.refreshList();

    }
}
