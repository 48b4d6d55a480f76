package com.cylara.android.matchmaker;

import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

// Receives the user and venue results fetched by MapFetchHandler and updates the map markers.
final class MapResultHandler extends Handler {
    /**
     * Handles only what 3 (user results) and 4 (venue results). In both, msg.obj is [response
     * code, JSON, result list, first-page flag].
     */
    final MapFragment owner;

    // Batch counters for users and venues, and the last batch that has been pruned for each.
    // A new batch starts whenever a result is flagged as the first page of a search.
    private int userPruneRound = 0;
    private int userBatch = 0;
    private int venuePruneRound = 0;
    private int venueBatch = 0;

    MapResultHandler(MapFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            // User results.
            case 3:
                ActMain activity = (ActMain) owner.getActivity();
                // getActivity() returns null once the fragment is detached, and the result is then
                // dropped.
                if (activity == null) {
                    return;
                }
                int responseCode = (Integer) ((Object[]) msg.obj)[0];
                JSONObject json = (JSONObject) ((Object[]) msg.obj)[1];

                // A code of 0 here means the request failed before any response arrived.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    ApiClient.showServerError(activity, responseCode, json, false);
                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        activity.logout("frgMap.user.401", true);
                    }
                    return;
                }

                // This check comes after the error handling, so server errors are still shown in
                // this state.
                if (owner.seasonState == MapFragment.STATE_ENDEDRECENTLY) {
                    return;
                }

                final ArrayList<User> users = (ArrayList<User>) ((Object[]) msg.obj)[2];

                // An empty result returns before the batch counter moves and before the cluster
                // refresh.
                if (users == null || users.size() <= 0) {
                    return;
                }
                if (activity.overlaysById == null) {
                    activity.overlaysById = new HashMap<Integer, MapMarker>();
                }

                // firstPage starts a new batch
                final boolean firstPage = (Boolean) ((Object[]) msg.obj)[3];
                // MapFetchHandler sends true with every user result, so each user fetch starts its
                // own batch.
                if (firstPage) {
                    userBatch++;
                }

                for (User user : users) {

                    // Do we already know about this user
                    MapMarker marker = activity.overlaysById.get(user.id);
                    if (marker != null) {
                        if (user.equals(marker.user)) {
                            // Unchanged: just mark it as part of the current batch.
                            marker.batch = userBatch;
                            continue;
                        } else {
                            // A changed user loses its old marker before a new one is built, so
                            // one id never has two markers. If the new data has no location, the
                            // user just disappears.
                            owner.removeUserMarker(marker);
                            activity.overlaysById.remove(user.id);
                        }
                    }

                    // If there is no geographic information, don't bother showing it.
                    if (user.latitude == 0 && user.longitude == 0) {
                        continue;
                    }

                    // Create the MapMarker that wraps this user
                    marker = new MapMarker();
                    marker.host = owner;
                    marker.user = user;
                    marker.batch = userBatch;
                    marker.clusterType = ' ';

                    // Keyed by user id so known users can be found quickly on the next update.
                    activity.overlaysById.put(user.id, marker);

                    owner.addUserMarker(activity, marker);
                }

                // While more than 500 markers are kept, drop those from the oldest batches,
                // one batch at a time, never touching the latest batch.
                while (activity.overlaysById.size() > 500 && userPruneRound < userBatch - 1) {
                    // This drops at most batches up to userBatch - 2. With userBatch 3 and
                    // userPruneRound 0, the first pass drops index 0 and the second drops index 1,
                    // so batches 2 and 3 stay. Markers refreshed above carry the newest index and
                    // survive.
                    Iterator<Map.Entry<Integer, MapMarker>> it = activity.overlaysById.entrySet().iterator();
                    while (it.hasNext()) {
                        MapMarker tMarker = it.next().getValue();
                        if (tMarker.batch <= userPruneRound) {
                            owner.removeUserMarker(tMarker);
                            it.remove();
                        }
                    }
                    // The prune round only grows, so each old batch is scanned at most once.
                    userPruneRound++;
                }
                owner.scheduleClusterRefresh();
                break;

            // Venue results.
            case 4:
                activity = (ActMain) owner.getActivity();
                if (activity == null) {
                    return;
                }
                responseCode = (Integer) ((Object[]) msg.obj)[0];
                json = (JSONObject) ((Object[]) msg.obj)[1];

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    ApiClient.showServerError(activity, responseCode, json, false);
                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        activity.logout("frgMap.bars.401", true);
                    }
                    return;
                }

                final ArrayList<Venue> venues = (ArrayList<Venue>) ((Object[]) msg.obj)[2];

                if (venues == null || venues.size() <= 0) {
                    return;
                }
                if (activity.venueMarkers == null) {
                    activity.venueMarkers = new HashMap<String, VenueMarkerHolder>();
                }
                if (activity.venueMarkerCache == null) {
                    activity.venueMarkerCache = new HashMap<String, VenueMarkerHolder>();
                }

                // firstVenuePage starts a new batch
                final boolean firstVenuePage = (Boolean) ((Object[]) msg.obj)[3];
                // The venues.json result always sends true. A places page sends true only when no
                // venues were counted before it in that fetch, so it usually joins the same batch.
                if (firstVenuePage) {
                    venueBatch++;
                }

                for (Venue venue : venues) {

                    // Do we already know about this venue
                    VenueMarkerHolder markerHolder = activity.venueMarkers.get(venue.placeId);
                    if (markerHolder != null) {
                        // The index is refreshed even when the data is unchanged, which keeps the
                        // venue out of pruning.
                        markerHolder.batch = venueBatch;

                        // A result with id 0 never replaces a held venue. One with an id replaces
                        // a held venue that has no positive id or has a different rating.
                        if (venue.id != 0 && (markerHolder.venue.id <= 0 || markerHolder.venue.rating != venue.rating)) {
                            MapFragment.removeVenueMarker(activity, markerHolder);
                            // Swap it with the new data
                            markerHolder.venue = venue;
                            if (owner.showVenues) {
                                owner.addVenueMarker(activity, markerHolder);
                            }
                        }
                        continue;
                    }

                    // If there is no geographic information, don't bother showing it.
                    if (venue.lat == 0 && venue.lng == 0) {
                        continue;
                    }

                    // Create the holder that wraps this venue
                    markerHolder = new VenueMarkerHolder();
                    markerHolder.venue = venue;
                    markerHolder.batch = venueBatch;

                    // Keyed by place id so known venues can be found quickly on the next update.
                    activity.venueMarkers.put(venue.placeId, markerHolder);

                    // The holder is kept even while venues are hidden, and it counts toward the
                    // 500 limit.
                    if (owner.showVenues) {
                        owner.addVenueMarker(activity, markerHolder);
                    }
                }

                // While more than 500 venues are kept, drop those from the oldest batches,
                // one batch at a time, never touching the latest batch.
                while (activity.venueMarkers.size() > 500 && venuePruneRound < venueBatch - 1) {
                    // This uses the same rule as the user pruning: the two newest venue batches
                    // are always kept.
                    Iterator<Map.Entry<String, VenueMarkerHolder>> it = activity.venueMarkers.entrySet().iterator();
                    while (it.hasNext()) {
                        VenueMarkerHolder tMarker = it.next().getValue();
                        if (tMarker.batch <= venuePruneRound) {
                            MapFragment.removeVenueMarker(activity, tMarker);
                            it.remove();
                        }
                    }
                    venuePruneRound++;
                }
                break;
        }
    }
}
