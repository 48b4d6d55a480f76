// Stand-in for Google Maps' GoogleMap.OnMapClickListener (obfuscated name g).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public interface g {
    /** onMapClick */
    void a(LatLng point);
}
