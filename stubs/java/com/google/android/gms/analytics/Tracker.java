// Stand-in for Play services' analytics Tracker under its real name; the same object as g.
package com.google.android.gms.analytics;

public class Tracker extends g {
    Tracker(String trackingId) {
        super(trackingId);
    }
}
