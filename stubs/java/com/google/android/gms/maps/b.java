// Stand-in for Google Maps' CameraUpdateFactory (obfuscated name b).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class b {
    private b() {
    }

    /** newCameraPosition */
    public static a_2 a(CameraPosition position) {
        return new a_2(position);
    }
}
