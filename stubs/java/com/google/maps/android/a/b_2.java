// Stand-in for android-maps-utils' ClusterItem (obfuscated name a.b_2): an item with a position.
package com.google.maps.android.a;

import com.google.android.gms.maps.model.LatLng;

public interface b_2 {
    /** getPosition */
    LatLng a();
}
