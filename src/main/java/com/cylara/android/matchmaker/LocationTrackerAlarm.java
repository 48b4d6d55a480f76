/*
 * Does its work on the IntentService worker thread, so updateTracking runs off the UI thread. The
 * stored user, which can be null, is passed straight through.
 */
package com.cylara.android.matchmaker;

import android.app.IntentService;
import android.content.Intent;

/**
 * Woken by the alarm that LocationTracker sets at the end of a lockout; updates the tracking again.
 */
public class LocationTrackerAlarm extends IntentService {
    public LocationTrackerAlarm() { super("LocationTrackerAlarm"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        new LocationTracker(getApplicationContext()).updateTracking(MyApplication.instance.prefs.user);
    }
}
