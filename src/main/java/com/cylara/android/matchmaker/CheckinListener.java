/*
 * Callbacks from CheckinPanel for a changed venue and a finished check-in.
 */
package com.cylara.android.matchmaker;

public interface CheckinListener {
    void onVenueSelected(Venue venue);

    void onCheckinDone(String comment);
}
