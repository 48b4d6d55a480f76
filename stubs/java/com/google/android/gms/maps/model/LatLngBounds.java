// Stand-in for Google Maps' LatLngBounds: a box between two corners.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    /** southwest */
    public final LatLng b;
    /** northeast */
    public final LatLng c;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        b = southwest;
        c = northeast;
    }

    /** getCenter */
    public LatLng a() {
        // A plain average, unlike the real getCenter, which handles bounds that cross the
        // antimeridian.
        return new LatLng((b.b + c.b) / 2, (b.c + c.c) / 2);
    }
}
