// Stand-in for android-maps-utils' ClusterManager.OnClusterItemClickListener (obfuscated name a.g).
package com.google.maps.android.a;

public interface g<T extends b_2> {
    /** onClusterItemClick: true when the tap is consumed. */
    boolean a(T item);
}
