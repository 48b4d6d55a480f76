// Stand-in for GoogleMap's info-window adapter wrapper (obfuscated name c$3): asks the app's
// InfoWindowAdapter for the window view.
package com.google.android.gms.maps;

import android.view.View;

public final class c$3 {
    private final d adapter;

    public c$3(c map, d adapter) {
        this.adapter = adapter;
    }

    View a(com.google.android.gms.maps.model.d marker) {
        return adapter.a(marker);
    }

    View b(com.google.android.gms.maps.model.d marker) {
        return adapter.b(marker);
    }
}
