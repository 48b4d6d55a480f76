// Stand-in for android-maps-utils' PointQuadTree.Item (obfuscated name d.b).
package com.google.maps.android.d;

public interface b {
    /** getPoint */
    com.google.maps.android.b.b d();
}
