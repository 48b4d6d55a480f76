/*
 * Finishes a match load on the UI thread. If the activity is still alive, it hides the busy
 * indicator and clears the loading flag. It then shows a server error for a non-200 code, or
 * installs the matches and refreshes the dependent views, alarm and pending work.
 */
package com.cylara.android.matchmaker;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

final class MatchesDoneRunnable implements Runnable {
	final ActMain activity;
	private int responseCode;
	private JSONObject response;
	private ArrayList<Match> matches;

	public MatchesDoneRunnable(ActMain activity, int responseCode, JSONObject response, ArrayList matches) {
		this.activity = activity;
		this.responseCode = responseCode;
		this.response = response;
		this.matches = matches;
	}

	@Override
	public final void run() {
		ApiClient.logDebug("ActMain GetMatchesDone run");
		// A finishing activity is skipped entirely, and the busy state and flag are left
		// unchanged.
		if (!activity.isFinishing()) {
			activity.hideBusy();
			activity.loadingMatches = false;
			if (responseCode != HttpURLConnection.HTTP_OK) {
				ApiClient.showServerError(activity, responseCode, response, true);
			} else {
				activity.matches = matches;
				// Location tracking is updated only when a list exists.
				if (matches != null) activity.locationTracker.updateTracking(MyApplication.instance.prefs.user);
				activity.refreshMatchesFragment();
				activity.refreshMapFragment();
				activity.scheduleMatchAlarm();
				activity.loadInitialData();
				activity.handlePendingIntent();
			}
		}
	}
}
