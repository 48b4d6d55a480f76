// Stand-in for Google Maps' CameraPosition: target and zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    /** target */
    public final LatLng b;
    /** zoom */
    public final float c;

    public CameraPosition(LatLng target, float zoom) {
        b = target;
        c = zoom;
    }
}
