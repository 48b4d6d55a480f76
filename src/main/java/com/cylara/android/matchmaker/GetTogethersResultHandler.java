/*
 * Runs on the UI thread with what GetTogethersLoader produced. It always hides the busy and
 * progress indicators first. On HTTP 200 it replaces every list on the fragment and opens any
 * pending get-together; on other codes it reports the error and logs out on 401. refreshTabs runs
 * in both cases.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class GetTogethersResultHandler implements Runnable {

    final GetTogethersFragment fragment;

    private int responseCode;
    private JSONObject response;
    private ArrayList<User> users;
    private ArrayList<GetTogether> attendingGetTogethers;
    private ArrayList<GetTogether> invitedGetTogethers;
    private ArrayList<GetTogether> otherGetTogethers;
    private ArrayList<Match> matches;
    private ArrayList<Attendance> attendances;
    private ArrayList<Venue> venues;

    public GetTogethersResultHandler(GetTogethersFragment fragment, int responseCode, JSONObject response,
                                     ArrayList<User> users, ArrayList<GetTogether> attendingGetTogethers,
                                     ArrayList<GetTogether> invitedGetTogethers, ArrayList<GetTogether> otherGetTogethers,
                                     ArrayList<Match> matches, ArrayList<Attendance> attendances, ArrayList<Venue> venues) {
        this.fragment = fragment;
        this.responseCode = responseCode;
        this.response = response;
        this.users = users;
        this.attendingGetTogethers = attendingGetTogethers;
        this.invitedGetTogethers = invitedGetTogethers;
        this.otherGetTogethers = otherGetTogethers;
        this.matches = matches;
        this.attendances = attendances;
        this.venues = venues;
    }

    @Override
    public final void run() {
        ActMain actMain = (ActMain) fragment.getActivity();
        // The activity may be gone by the time this runs.
        if (actMain != null) actMain.hideBusy();
        fragment.hideProgress();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            // The load time is recorded only on success.
            fragment.lastLoadTime = System.currentTimeMillis();
            fragment.users = this.users;
            fragment.attendingList = this.attendingGetTogethers;
            fragment.invitedList = this.invitedGetTogethers;
            fragment.otherList = this.otherGetTogethers;
            fragment.matches = this.matches;
            fragment.attendances = this.attendances;
            fragment.venues = this.venues;
            // A nonzero pendingId is a get-together waiting to be opened once the data arrive.
            if (fragment.pendingId != 0) {
                fragment.openGetTogether(fragment.pendingId, false);
            }
        }
        else {
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && actMain != null) {
                // On 401 the user is logged out before the error is shown.
                actMain.logout("frgGetTogethers.401", true);
            }
            // Code 0 from a loader exception also lands here, carrying the exception's JSON.
            ApiClient.showServerError(actMain, responseCode, response, true);
        }

        // Runs on both branches so the tabs reflect the new lists or the failed load.
        fragment.refreshTabs();
    }
}
