// Stand-in for GoogleMap's marker-click listener adapter (obfuscated name c$1): passes marker taps
// to the app's OnMarkerClickListener.
package com.google.android.gms.maps;

public final class c$1 {
    private final h listener;

    public c$1(c map, h listener) {
        this.listener = listener;
    }

    boolean a(com.google.android.gms.maps.model.d marker) {
        return listener.d(marker);
    }
}
