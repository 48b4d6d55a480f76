/*
 * Background thread that fetches up to 500 checkins for one venue from the API and parses users
 * and checkins when the status is 200. It hands the status, the response JSON and the lists to
 * CheckinsDone on the UI thread. Network and parse errors become status 0 with JSON built from the
 * exception.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class CheckinsLoader extends Thread
{
    public CheckinsLoader(ActCheckins activity, int venueId)
    {
        this.activity = activity;
        this.venueId = venueId;
    }

    @Override
	public final void run()
    {
        JSONObject jsonobject;
        HttpURLConnection httpurlconnection;
        ArrayList<Checkin> checkins;
        ArrayList<User> users;
        int status = 0;
        jsonobject = null;
        httpurlconnection = null;
        checkins = null;
        users = null;
        try
        {
            httpurlconnection = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/venues/" + venueId + "/checkins.json?per_page=500");
            status = httpurlconnection.getResponseCode();
            jsonobject = ApiClient.readJsonResponse(httpurlconnection);
            // For any other status the lists stay null and only the status and response body are
            // passed on.
            if(status == HttpURLConnection.HTTP_OK)
            {
                users = User.fromJsonArray(jsonobject.optJSONArray("users"));
                checkins = Checkin.fromJsonArray(jsonobject.optJSONArray("checkins"));
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            // Status becomes 0, also when a response code was read. The JSON then describes the
            // exception.
            jsonobject = ApiClient.exceptionToJson(exception);
            status = 0;
            checkins = null;
        }
        // The connection is released before posting, on both the success and the error path.
        ApiClient.disconnectQuietly(httpurlconnection);
        // The result is delivered on the UI thread, where the activity may be touched.
        activity.runOnUiThread(new CheckinsDone(activity, status, jsonobject, users, checkins));
    }

    private int venueId;
    private ActCheckins activity;
}
