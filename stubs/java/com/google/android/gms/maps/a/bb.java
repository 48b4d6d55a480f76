// Stand-in for Google Maps' internal IOnMapClickListener (obfuscated name a.bb).
package com.google.android.gms.maps.a;

import com.google.android.gms.maps.model.LatLng;

public interface bb {
    /** onMapClick */
    void a(LatLng point);
}
