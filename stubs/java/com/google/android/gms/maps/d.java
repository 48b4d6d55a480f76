// Stand-in for Google Maps' GoogleMap.InfoWindowAdapter (obfuscated name d).
package com.google.android.gms.maps;

import android.view.View;

public interface d {
    /** getInfoWindow: the whole window, or null for the default frame. */
    View a(com.google.android.gms.maps.model.d marker);

    /** getInfoContents: the window contents, or null for the default contents. */
    View b(com.google.android.gms.maps.model.d marker);
}
