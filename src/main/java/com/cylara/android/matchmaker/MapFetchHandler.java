/*
 * Runs map searches on a worker looper and posts the results to the fragment's MapResultHandler as
 * messages. A what 2 message carries the bounds, an authorization value and two flags. It fetches
 * users in the box, then venues in the box, then pages through nearby bars around the box centre
 * until 500 venues are found, a page fails, the pages run out or a newer what 2 message arrives.
 * Each stage first checks for a queued what 2 message and skips itself if one is waiting, so only
 * the latest viewport is followed through. A what 1 message clears the fragment's reference to
 * this handler and quits the looper.
 */
package com.cylara.android.matchmaker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * owner.fetchHandler is this handler itself, so hasMessages(2) below asks whether a newer fetch is
 * already queued.
 */
final class MapFetchHandler extends Handler {

    /**
     * Cleared on what 1, only after owner is used to reset the fragment's fetchHandler field.
     */
    private MapFragment owner;

    // Runs on the looper thread started by MapFetchThread and performs the map's API requests.
    // Results are posted back to the fragment's MapResultHandler.

    public MapFetchHandler(MapFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            // Stop looping.
            case 1:
                // owner.fetchHandler is cleared before the loop quits, so the fragment can see the
                // worker is gone.
                owner.fetchHandler = null;
                owner = null;
                // myLooper is the worker's looper here, because handleMessage runs on the thread
                // this handler is bound to.
                Looper.myLooper().quit();
                break;

            // Look up users and venues within the given bounds.
            case 2:
                // msg.obj is an array: bounds at 0, the Authorization value at 1, the user flag at
                // 2 and the venue flag at 3.
                LatLngBounds bounds = (LatLngBounds) ((Object[]) msg.obj)[0];
                String authString = (String) ((Object[]) msg.obj)[1];
                boolean fetchUsers = (Boolean) ((Object[]) msg.obj)[2];

                int userCount = 0;
                // A queued what 2 message means this one is already outdated, so the request is
                // skipped and no result message is sent.
                if (fetchUsers && !owner.fetchHandler.hasMessages(2)) {
                    HttpURLConnection connection = null;
                    // Stays null if the search fails.
                    ArrayList<User> results = null;
                    int responseCode = 0;

                    JSONObject json = null;
                    try {
                        // The box parameters are sent with their square brackets percent-encoded
                        // as %5B and %5D, and only the first page of 25 is asked for.
                        String req = "api/v1/locations.json?page=1&per_page=25&box%5By_min%5D=" + bounds.b.b + "&box%5By_max%5D=" + bounds.c.b + "&box%5Bx_min%5D=" + bounds.b.c + "&box%5Bx_max%5D=" + bounds.c.c;
                        connection = ApiClient.openConnection(ApiClient.getBaseUrl() + req);
                        connection.setRequestProperty("Authorization", authString);
                        responseCode = connection.getResponseCode();
                        // The body is read even for error responses, so the result handler can
                        // pass the JSON to showServerError.
                        json = ApiClient.readJsonResponse(connection);
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            results = User.fromJsonArray(json.optJSONArray("users"));
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        json = ApiClient.exceptionToJson(e);
                        // A code of 0 marks a failure with no HTTP status; the result handler
                        // treats every code other than 200 as an error.
                        responseCode = 0;
                    }

                    ApiClient.disconnectQuietly(connection);
                    Message viewMsg = new Message();
                    viewMsg.what = 3;
                    // This layout is shared with MapResultHandler: response code, JSON, the list
                    // or null, and a first-page flag that is true here so a new user batch starts.
                    viewMsg.obj = new Object[] { responseCode, json, results, true };

                    userCount += results == null ? 0 : results.size();

                    // Send the user results to the MapResultHandler
                    owner.resultHandler.sendMessage(viewMsg);
                }
                // Venue stages run only when index 3 is true, whatever the user flag was.
                if ((Boolean) ((Object[]) msg.obj)[3]) {
                    int venueCount = 0;
                    if (!owner.fetchHandler.hasMessages(2)) {
                        HttpURLConnection connection = null;
                        // Stays null if the search fails.
                        ArrayList<Venue> results = null;
                        int responseCode = 0;

                        JSONObject json = null;
                        try {
                            String req = "api/v1/venues.json?page=1&per_page=25&box%5By_min%5D=" + bounds.b.b + "&box%5By_max%5D=" + bounds.c.b + "&box%5Bx_min%5D=" + bounds.b.c + "&box%5Bx_max%5D=" + bounds.c.c;
                            connection = ApiClient.openConnection(ApiClient.getBaseUrl() + req);
                            connection.setRequestProperty("Authorization", authString);
                            responseCode = connection.getResponseCode();
                            json = ApiClient.readJsonResponse(connection);
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                results = Venue.fromJsonArray(json.optJSONArray("venues"));
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            json = ApiClient.exceptionToJson(e);
                            responseCode = 0;
                        }

                        ApiClient.disconnectQuietly(connection);
                        Message viewMsg = new Message();
                        viewMsg.what = 4;
                        viewMsg.obj = new Object[]{ responseCode, json, results, true };
                        venueCount = results == null ? 0 : results.size();

                        // Send the venue results to the MapResultHandler
                        owner.resultHandler.sendMessage(viewMsg);
                    }
                    if (venueCount < 500) {
                        LatLng center = ((LatLngBounds) ((Object[]) msg.obj)[0]).a();
                        String pageToken = null;
                        JSONObject json = null;
                        do {
                            if (owner.fetchHandler.hasMessages(2)) {
                                break;
                            }
                            // Stays null if the search fails.
                            ArrayList<Venue> results = null;
                            HttpURLConnection connection = null;
                            int responseCode = 0;
                            try {
                                // The first request searches by distance around the box centre;
                                // each later request sends only the previous response's page
                                // token, without the Authorization header.
                                String search = pageToken == null || pageToken.length() == 0
                                        ? "?q[rankby]=distance&q[types]=bar&q[location]=" + center.b + "," + center.c
                                        : "?q[pagetoken]=" + pageToken;
                                connection = ApiClient.openConnection(ApiClient.getBaseUrl() + "api/v1/places.json" + search);
                                responseCode = connection.getResponseCode();
                                json = ApiClient.readJsonResponse(connection);

                                // Any status other than OK nulls both the results and the token,
                                // and that ends the paging.
                                if (responseCode == HttpURLConnection.HTTP_OK && json.getString("status").equals("OK")) {
                                    results = Venue.fromPlacesJsonArray(json.getJSONArray("results"));
                                    // A missing or null next_page_token becomes an empty string,
                                    // which the stop test treats like null.
                                    pageToken = json.isNull("next_page_token")
                                            ? ""
                                            : json.optString("next_page_token", "");
                                } else {
                                    results = null;
                                    pageToken = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                json = ApiClient.exceptionToJson(e);
                                responseCode = 0;
                                pageToken = null;
                            }
                            ApiClient.disconnectQuietly(connection);

                            // Example: 25 venues from the box search make firstSearch false, so
                            // these places join that batch. With no box results, this first page
                            // starts a new batch, and later pages do not once venueCount has
                            // grown.
                            boolean firstSearch = venueCount == 0;
                            venueCount += results == null ? 0 : results.size();
                            // Stop after a failed search, the last page, or once 500 venues have been found.
                            boolean lastSearch = results == null || venueCount >= 500 || pageToken == null || pageToken.length() == 0;

                            // Results are sent even for the last or a failed search, so the result
                            // handler can report errors.
                            Message viewMsg = new Message();
                            viewMsg.what = 4;
                            viewMsg.obj = new Object[] {
                                    responseCode, json, results, firstSearch
                            };
                            // Send the venue results to the MapResultHandler

                            owner.resultHandler.sendMessage(viewMsg);

                            if (lastSearch) {
                                break;
                            }

                            // Wait up to 1.5 seconds before the next page, unless a new request comes in.
                            try {
                                // Polling every 100 ms lets a newer fetch cut the wait short, and
                                // the check at the top of the loop then stops the paging.
                                long totalWait = System.currentTimeMillis() + 1500;
                                while (!owner.fetchHandler.hasMessages(2) && totalWait - System.currentTimeMillis() > 0) {
                                    Thread.sleep(100);
                                }
                            } catch (InterruptedException e1) {
                                // An interrupt ends the wait early, and the loop goes on to the
                                // next page.
                                e1.printStackTrace();
                            }
                        }
                        while (true);
                    }
                }
                break;
        }
    }
}
