// Stand-in for Google Maps' GoogleMap.OnInfoWindowClickListener (obfuscated name f).
package com.google.android.gms.maps;

public interface f {
    /** onInfoWindowClick */
    void c(com.google.android.gms.maps.model.d marker);
}
