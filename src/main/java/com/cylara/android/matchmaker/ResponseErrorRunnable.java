/*
 * Hides the busy indicator and, for any code other than HTTP 200, shows the server error on the
 * fragment's activity. A 200 does nothing further.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class ResponseErrorRunnable implements Runnable {
    final AlertsFragment fragment;
    private int responseCode;
    private JSONObject response;

    public ResponseErrorRunnable(AlertsFragment fragment, int responseCode, JSONObject response) {
        this.fragment = fragment;
        this.responseCode = responseCode;
        this.response = response;
    }

    public final void run() {
        ActMain actMain = (ActMain)this.fragment.getActivity();
        // When the activity is gone, hiding the indicator is skipped, but showServerError is still
        // called with null.
        if (actMain != null) {
            actMain.hideBusy();
        }

        if (this.responseCode != HttpURLConnection.HTTP_OK) {
            ApiClient.showServerError(actMain, this.responseCode, this.response, false);
        }
    }
}
