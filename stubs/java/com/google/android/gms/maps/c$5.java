// Stand-in for GoogleMap's map-click listener adapter (obfuscated name c$5): passes map taps to the
// app's OnMapClickListener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class c$5 implements com.google.android.gms.maps.a.bb {
    private final g listener;

    public c$5(c map, g listener) {
        this.listener = listener;
    }

    @Override
    public void a(LatLng point) {
        listener.a(point);
    }
}
