// Stand-in for Google Maps' CameraUpdate (obfuscated name a_2): the camera position to move to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class a_2 {
    /** The target position (the real update holds a wrapped object here). */
    public final CameraPosition a;

    a_2(CameraPosition position) {
        a = position;
    }
}
