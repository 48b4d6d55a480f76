/*
 * Turns a fetched venue into a two-step check-in prompt on the UI thread. After hiding the busy
 * indicator, it shows the server error on failure. Otherwise it asks the notification's question,
 * and a yes leads to a second dialog naming the venue. Confirming records a check-in and opens the
 * venue screen. Declining either dialog records a declined check-in and shows a feedback thanks
 * message.
 */
package com.cylara.android.matchmaker;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class VenueLoadedRunnable implements Runnable {
    final AlertsFragment fragment;
    Venue venue = null;
    private int responseCode;
    private JSONObject response;
    private String message;

    public VenueLoadedRunnable(AlertsFragment fragment, int responseCode, JSONObject response, Venue venue, String message) {
        this.fragment = fragment;
        this.responseCode = responseCode;
        this.response = response;
        this.venue = venue;
        this.message = message;
    }

    public final void run() {
        // Declared final so the dialog listeners below can use it after run() has returned.
        final ActMain actMain = (ActMain)fragment.getActivity();
        // Nothing is shown once the fragment has left its activity.
        if (actMain == null)
            return;
        actMain.hideBusy();

        if (this.responseCode != HttpURLConnection.HTTP_OK) {
            ApiClient.showServerError(actMain, this.responseCode, this.response, false);
        } else {
            new AlertDialog.Builder(actMain, R.style.MyDialog).setMessage(this.message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // A 200 without a parsed venue still shows the first dialog, but its yes then
                    // just closes it with no second prompt.
                    if (venue != null) {
                        // String.format puts the venue name into the format placeholder of the
                        // AreYouAt string resource.
                        new AlertDialog.Builder(actMain, R.style.MyDialog).setMessage(String.format(fragment.getString(R.string.AreYouAt), venue.name)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface innerDialog, int innerWhich) {
                                innerDialog.dismiss();
                                // The fragment's activity is read when the button is tapped, not
                                // when the dialog was built.
                                AnalyticsTracker.trackEvent(VenueLoadedRunnable.this.fragment.getActivity(), "Venue", "Checked in", "Checked in");
                                ActVenue.start(actMain, venue, true);
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface innerDialog, int innerWhich) {
                                innerDialog.dismiss();
                                AnalyticsTracker.trackDeclinedCheckin(VenueLoadedRunnable.this.fragment.getActivity());
                                ApiClient.showFeedbackThanks(actMain, false);
                            }
                        }).create().show();
                    }

                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The first dialog's no gives the same tracking and thanks message as
                    // declining the second.
                    AnalyticsTracker.trackDeclinedCheckin(fragment.getActivity());
                    ApiClient.showFeedbackThanks(actMain, false);
                }
            }).create().show();
        }
    }
}
