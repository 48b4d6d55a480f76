// Stand-in for android-maps-utils' ClusterManager (obfuscated name a.c): holds the items in the
// algorithm the app hands it and has the renderer draw the clusters on the map. Work is done at
// once on the calling thread.
package com.google.maps.android.a;

import android.content.Context;

import com.google.android.gms.maps.model.CameraPosition;

public class c<T extends b_2> {
    private final com.google.android.gms.maps.c map;
    private com.google.maps.android.a.a.a_2<T> algorithm;
    private com.google.maps.android.a.b.b<T> renderer;
    private g<T> itemClickListener;
    private float zoom = -1;

    /**
     * The constructor sets no algorithm or renderer, unlike the library's ClusterManager, which
     * sets defaults; both setters must be called before items are added or clustered.
     */
    public c(Context context, com.google.android.gms.maps.c map) {
        this.map = map;
    }

    /** setAlgorithm */
    public void a(com.google.maps.android.a.a.a_2<T> algorithm) {
        this.algorithm = algorithm;
    }

    /** setRenderer */
    public void a(com.google.maps.android.a.b.b<T> renderer) {
        this.renderer = renderer;
    }

    /** setOnClusterItemClickListener */
    public void a(g<T> listener) {
        itemClickListener = listener;
    }

    /** addItem; shown after the next a(). */
    public void a(T item) {
        algorithm.a(item);
    }

    /** removeItem; gone after the next a(). */
    public void b(T item) {
        algorithm.b(item);
    }

    /** cluster: clusters the items at the map's zoom and redraws them. */
    public void a() {
        // Clusters and redraws at once on the calling thread, unlike the library, which does this
        // in a background task.
        renderer.onClustersChanged(algorithm.a(map.a().c));
    }

    /** onCameraChange: clusters again when the zoom changed. */
    public void a(CameraPosition position) {
        if (position.c != zoom) {
            zoom = position.c;
            a();
        }
    }

    /** onMarkerClick: a tap on one of this manager's item markers goes to the item click listener. */
    public boolean d(com.google.android.gms.maps.model.d marker) {
        T item = renderer.getClusterItem(marker);
        return item != null && itemClickListener != null && itemClickListener.a(item);
    }
}
