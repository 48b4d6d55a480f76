// Stand-in for Google Maps' CameraPosition.Builder (obfuscated name c).
package com.google.android.gms.maps.model;

public final class c {
    /** target */
    public LatLng a;
    /** zoom */
    public float b;

    /** build */
    public CameraPosition a() {
        return new CameraPosition(a, b);
    }
}
