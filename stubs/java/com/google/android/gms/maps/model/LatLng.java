// Stand-in for Google Maps' LatLng: a latitude/longitude pair in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
    /** latitude */
    public final double b;
    /** longitude */
    public final double c;

    public LatLng(double latitude, double longitude) {
        // No clamping here, unlike the real LatLng, which clamps latitude to -90..90 and wraps
        // longitude.
        b = latitude;
        c = longitude;
    }
}
