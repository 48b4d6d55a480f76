// Stand-in for Google Maps' GoogleMap.OnCameraChangeListener (obfuscated name e).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public interface e {
    /** onCameraChange */
    void a(CameraPosition position);
}
