/*
 * Posts the check-in JSON to the my/checkins endpoint off the main thread, then hands the status
 * code, the parsed response and any returned venues to CheckinResultTask on the UI thread. If any
 * step fails, venues is null and code keeps the last value it reached.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

final class CheckinPostThread extends Thread {
    private CheckinPanel owner;
    private BaseActivity activity;
    private JSONObject body;
    private String authToken;
    private String comment;

    public CheckinPostThread(BaseActivity activity, CheckinPanel owner, JSONObject body, String authToken, String comment){
        this.activity = activity;
        this.owner = owner;
        this.body = body;
        this.authToken = authToken;
        this.comment = comment;
    }

    @Override
    public final void run() {
        int code = 0;
        JSONObject response = null;
        ArrayList<Venue> venues = null;
        HttpURLConnection conn = null;
        try {
            conn = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/my/checkins.json");
            conn.setRequestProperty("Authorization", authToken);
            ApiClient.writeJsonRequest(conn, body, "POST");

            code = conn.getResponseCode();
            response = ApiClient.readJsonResponse(conn);

            // Only 200 and 201 count as success, and only then is the "venues" array read.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
                venues = Venue.fromJsonArray(response.optJSONArray("venues"));
            }
        } catch (Exception e) {
            // If the response was 200 but parsing failed, code stays 200 with venues null, so the
            // result task still collapses the panel without updating the venue.
            venues = null;
            e.printStackTrace();
        }
        ApiClient.disconnectQuietly(conn);
        activity.runOnUiThread(new CheckinResultTask(Objects.requireNonNull(owner), code, response, venues, comment));
    }
}
