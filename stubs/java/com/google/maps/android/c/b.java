// Stand-in for android-maps-utils' SphericalMercatorProjection (obfuscated name c.b): LatLng to a
// point on a square world of the given width.
package com.google.maps.android.c;

import com.google.android.gms.maps.model.LatLng;

public class b {
    private final double worldWidth;

    public b(double worldWidth) {
        this.worldWidth = worldWidth;
    }

    /** toPoint */
    public com.google.maps.android.b.b a(LatLng latLng) {
        double x = latLng.c / 360 + 0.5;
        double sinLat = Math.sin(Math.toRadians(latLng.b));
        double y = 0.5 * Math.log((1 + sinLat) / (1 - sinLat)) / -(2 * Math.PI) + 0.5;
        return new com.google.maps.android.b.b(x * worldWidth, y * worldWidth);
    }
}
