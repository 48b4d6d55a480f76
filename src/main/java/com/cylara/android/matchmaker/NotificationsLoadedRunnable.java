/*
 * Applies a notifications download to AlertsFragment on the UI thread. It clears the loading flag.
 * On failure it reports the error, logging out first on 401. On success it stores the list with
 * its load time and opens any notification that was waiting for it. In both cases it rebuilds the
 * list view.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class NotificationsLoadedRunnable implements Runnable {
    final AlertsFragment fragment;
    private int responseCode;
    private JSONObject response;
    private ArrayList<Notification> notifications;

    public NotificationsLoadedRunnable (AlertsFragment fragment, int responseCode, JSONObject response, ArrayList notifications) {
        this.fragment = fragment;
        this.responseCode = responseCode;
        this.response = response;
        this.notifications = notifications;
    }

    public final void run() {
        ActMain actMain = (ActMain) fragment.getActivity();
        if (actMain != null) {
            actMain.hideBusy();
        }

        // Cleared before updateListView so that the "no alerts" label can appear.
        fragment.loading = false;
        if (this.responseCode != HttpURLConnection.HTTP_OK) {
            if (this.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && actMain != null) {
                actMain.logout("frgAlerts.401", true);
            }

            ApiClient.showServerError(actMain, this.responseCode, this.response, true);
        } else {
            fragment.notifications = this.notifications;
            fragment.lastLoadedAt = System.currentTimeMillis();

            if (fragment.pendingNotificationId != 0) {
                // retryIfMissing is false here, so an id still missing from the fresh list is
                // dropped instead of starting another reload.
                fragment.handleOpenNotificationId(fragment.pendingNotificationId, false);
            }
        }
        fragment.updateListView();
    }
}
