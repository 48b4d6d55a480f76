/*
 * Map fragment base that reports the subclass's screenName to AnalyticsTracker on every resume.
 */
package com.cylara.android.matchmaker;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Base of the map fragment: gives access to the map and reports screenName on resume.
 */
public class BaseMapFragment extends SupportMapFragment {
    protected String screenName;

    /** Returns the map of this fragment. */
    public com.google.android.gms.maps.c getMap() {
        return a();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null screenName skips the report, so subclasses that never set one send nothing.
        if (screenName != null)
            AnalyticsTracker.setCustomDimension(getActivity(), screenName);
    }
}
