/*
 * Delivers the result of a teams request to ActMain as a Runnable and drives the main screen's
 * start-up sequence once teams are known. If the activity is finishing, it returns before touching
 * anything, so the busy view and loadingTeams stay as they were.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class TeamsDone implements Runnable {

    final ActMain main;
    private int responseCode;
    private JSONObject response;
    private ArrayList<Team> teams;

    public TeamsDone(ActMain main, int responseCode, JSONObject response, ArrayList teams) {
        this.main = main;
        this.responseCode = responseCode;
        this.response = response;
        this.teams = teams;
    }

    @Override
    public final void run() {

        ApiClient.logDebug("ActMain GetTeamsDone run");

        // If the main is shutting down, then do not proceed.
        if (main.isFinishing()) {
            return;
        }

        main.hideBusy();
        main.loadingTeams = false;

        // Teams are stored and venues collected before the response code is checked. This also
        // happens on failure, using whatever list was passed.
        main.teams = teams;

        main.collectVenues();

        if (responseCode != HttpURLConnection.HTTP_OK) {
            ApiClient.showServerError(main, responseCode, response, true);
        } else {
            if (MyApplication.instance.prefs != null &&
                    MyApplication.instance.prefs.user != null &&
                    MyApplication.instance.prefs.user.type.equals("AnonymousUser")) {

                main.refreshUserViews();
            }

            // Fixed order: matches are loaded and fragments refreshed before the next match is
            // found, initial data is loaded and any pending intent is handled. When no stored user
            // exists, the login is shown last.
            main.loadMatches();
            main.refreshAllFragments();
            main.findNextMatch();
            main.loadInitialData();
            main.handlePendingIntent();

            if (MyApplication.instance.prefs.user == null) {
                main.showLogin(true, true);
            }
        }
    }
}
