/*
 * Downloads the user's notifications for AlertsFragment on a background thread. It passes the
 * result to NotificationsLoadedRunnable on the UI thread, which clears the fragment's loading
 * flag. The request sends the authorization header and asks for per_page=500. On HTTP 200 the list
 * is parsed and sorted by Notification's natural order.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

final class NotificationsFetchThread extends Thread {
    private AlertsFragment fragment;
    private String authorization;

    public NotificationsFetchThread(AlertsFragment fragment, String auth) {
        this.fragment = fragment;
        this.authorization = auth;
    }
    public final void run() {
        int responseCode = 0;
        ArrayList<Notification> notifications = null;
        HttpURLConnection urlConnection = null;
        JSONObject response;
        try {
            urlConnection = ApiClient.openConnection(ApiClient.getBaseUrl () + "api/v1/notifications.json?per_page=500");
            urlConnection.setRequestProperty("Authorization", this.authorization);
            responseCode = urlConnection.getResponseCode();
            response = ApiClient.readJsonResponse(urlConnection);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                notifications = Notification.fromJsonArray(response.optJSONArray("notifications"));
                // If fromJsonArray returns null, the sort throws and the catch below turns the
                // load into code 0.
                Collections.sort(notifications);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception, response becomes the error JSON and responseCode 0, also when a
            // 200 was read before the body failed.
            response = ApiClient.exceptionToJson(e);
            responseCode = 0;
        }
        ApiClient.disconnectQuietly(urlConnection);
        Activity activity = fragment.getActivity();
        // When the fragment has no activity, nothing is posted, so the fragment's loading flag
        // stays true.
        if (activity != null) {
            activity.runOnUiThread(new NotificationsLoadedRunnable(fragment, responseCode, response, notifications));
        }
    }
}
