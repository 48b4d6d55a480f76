// Stand-in for Google Maps' MarkerOptions: what a new marker looks like.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    /** position */
    public LatLng b;
    /** title */
    public String c;
    /** icon */
    public a_2 e_2;
    /** draggable */
    public boolean h;

    /** Centres the icon on the position (anchor 0.5, 0.5); nothing is drawn, so it only returns this. */
    public MarkerOptions a() {
        return this;
    }
}
