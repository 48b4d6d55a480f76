// Stand-in for Google Maps' GoogleMap.OnMarkerClickListener (obfuscated name h).
package com.google.android.gms.maps;

public interface h {
    /** onMarkerClick: true when the tap is consumed and the info window should stay closed. */
    boolean d(com.google.android.gms.maps.model.d marker);
}
