// Stand-in for GoogleMap's camera-change listener adapter (obfuscated name c$4): passes camera
// moves to the app's OnCameraChangeListener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class c$4 {
    private final e listener;

    public c$4(c map, e listener) {
        this.listener = listener;
    }

    void a(CameraPosition position) {
        listener.a(position);
    }
}
