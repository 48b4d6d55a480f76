/*
 * Background thread that fetches the signed-in user's get-togethers, with their venues, users,
 * attendances and matches, in one request. It splits them into attending, invited and other lists,
 * sorts each, and posts a GetTogethersResultHandler to the UI thread. The thread is also the
 * comparator: run fills the matches field before sorting, and compare reads start times from it.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

final class GetTogethersLoader extends Thread implements Comparator {

    private GetTogethersFragment fragment;
    private String authToken;
    private int userId;
    /**
     * Filled in run and read by compare, so it must be loaded before any sort.
     */
    private ArrayList<Match> matches;

    public GetTogethersLoader(GetTogethersFragment fragment, String authToken, int userId) {
        this.fragment = fragment;
        this.authToken = authToken;
        this.userId = userId;
    }

    /**
     * Orders by earlier match start, then by match id, then by get-together id.
     */
    @Override
    public final int compare(Object o1, Object o2) {
        int diff;
        GetTogether getTogether1 = (GetTogether) o1;
        GetTogether getTogether2 = (GetTogether) o2;
        Match match1 = Match.findById(this.matches, getTogether1.matchId);
        Match match2 = Match.findById(this.matches, getTogether2.matchId);
        // The start difference is taken in whole seconds. Starts 90 000 ms apart give 90; starts
        // within the same second give 0 and fall through to the ids. When either match is missing,
        // only the get-together ids decide.
        if (match1 != null && match2 != null && (diff = (int)((match1.gameStart.getTime()-match2.gameStart.getTime())/1000))!=0) return diff;
        if (match1 != null && match2 != null && (diff = match1.id-match2.id)!=0) return diff;
        // Example: ids 15 and 9 give 6, so id 9 sorts first.
        return getTogether1.id-getTogether2.id;
    }

    @Override
    public final void run() {
        int code = 0;
        HttpURLConnection urlConnection = null;
        JSONObject result = null;
        ArrayList<GetTogether> attendingGetTogethers = null;
        ArrayList<GetTogether> invitedGetTogethers = null;
        ArrayList<GetTogether> otherGetTogethers = null;
        // Reset so a later run does not sort against stale matches.
        this.matches = null;
        ArrayList<Venue> venues = null;
        ArrayList<Attendance> attendances = null;
        ArrayList<User> users = null;
        try {
            // A single page of up to 500 entries is requested.
            urlConnection = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/my/get_togethers.json?per_page=500");
            urlConnection.setRequestProperty("Authorization", authToken);
            code =  urlConnection.getResponseCode();
            // The body is read for every status, so error responses reach the handler too.
            result = ApiClient.readJsonResponse(urlConnection);
            if (code == HttpURLConnection.HTTP_OK) {
                ArrayList<GetTogether> getTogethers = GetTogether.fromJsonArray(result.optJSONArray("get_togethers"));
                venues = Venue.fromJsonArray(result.optJSONArray("venues"));
                users = User.fromJsonArray(result.optJSONArray("users"));
                attendances = Attendance.fromJsonArray(result.optJSONArray("attendances"));
                this.matches = Match.fromJsonArray(result.optJSONArray("matches"));
                attendingGetTogethers = new ArrayList<>();
                invitedGetTogethers = new ArrayList<>();
                otherGetTogethers = new ArrayList<>();
                for(GetTogether getTogether : getTogethers) {
                    boolean inAttendees = false;
                    // Attendances are searched only when the get-together's attending flag is set;
                    // otherwise it goes straight to the other list.
                    if (getTogether.attending) {
                        for (int i = 0; i<getTogether.attendanceIds.length; i++) {
                            Attendance attendance = Attendance.findById(attendances, getTogether.attendanceIds[i]);
                            // The signed-in user's first attendance decides the list: attending
                            // goes to attending, otherwise to invited.
                            if (attendance.userId == userId) {
                                if (attendance.attending) attendingGetTogethers.add(getTogether);
                                else invitedGetTogethers.add(getTogether);
                                inAttendees = true;
                                break;
                            }
                        }
                    }
                    // Get-togethers with no attendance for this user go to the other list.
                    if (!inAttendees) {
                        otherGetTogethers.add(getTogether);
                    }
                }
                Collections.sort(attendingGetTogethers, this);
                Collections.sort(invitedGetTogethers, this);
                Collections.sort(otherGetTogethers, this);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            // Any failure, parsing included, is turned into a JSON error for the result handler.
            // The code is reset to 0, as after any exception.
            result = ApiClient.exceptionToJson(e);
            code = 0;
        }
        // Runs after both success and failure.
        ApiClient.disconnectQuietly(urlConnection);

        // A null activity means the fragment is detached, and the loaded data is dropped.
        Activity activity = fragment.getActivity();
        if (activity != null) activity.runOnUiThread(new GetTogethersResultHandler(fragment, code, result, users, attendingGetTogethers,
                invitedGetTogethers, otherGetTogethers, this.matches, attendances, venues));
    }
}
