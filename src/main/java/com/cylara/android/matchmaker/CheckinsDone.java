package com.cylara.android.matchmaker;

import android.view.View;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runnable that applies the result of a check-ins request to the screen. It touches views, so it
 * must run on the UI thread.
 */
final class CheckinsDone implements Runnable {

    final ActCheckins checkins;
    private int responseCode;
    private JSONObject response;
    private ArrayList<User> users;
    private ArrayList<Checkin> checkinList;

    public CheckinsDone(ActCheckins checkins, int responseCode, JSONObject response, ArrayList users, ArrayList checkinList) {
        this.checkins = checkins;
        this.responseCode = responseCode;
        this.response = response;
        this.users = users;
        this.checkinList = checkinList;
    }

    @Override
    public final void run() {
        checkins.loading = false;

        // Hide the progress indicator.
        checkins.findViewById(R.id.busy).setVisibility(View.GONE);

        // On failure the screen keeps its current users and check-ins. refreshList still runs in
        // both cases.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            ApiClient.showServerError(checkins, responseCode, response, true);
        } else {
            checkins.users = users;
            checkins.checkins = checkinList;
        }
        checkins.refreshList();

    }
};
