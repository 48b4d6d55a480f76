// Stand-in for android-maps-utils' DefaultClusterRenderer (obfuscated name a.b.b): draws each
// cluster as one marker, or its items as markers of their own, without animation. Item markers
// are kept while their item stays unclustered, so an open info window survives a redraw.
package com.google.maps.android.a.b;

import android.content.Context;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.d;
import com.google.maps.android.a.a_2;
import com.google.maps.android.a.b_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class b<T extends b_2> {
    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};

    private final com.google.android.gms.maps.c map;
    private final List<d> clusterMarkers = new ArrayList<>();
    private Map<T, d> itemMarkers = new HashMap<>();
    private final Map<d, T> markerItems = new HashMap<>();

    public b(Context context, com.google.android.gms.maps.c map, com.google.maps.android.a.c<T> manager) {
        // Context and manager are unused in this stub; the real renderer uses them for cluster
        // icons and for the markers it adds.
        this.map = map;
    }

    /** onBeforeClusterRendered: sets up a cluster's marker. */
    protected void a(a_2<T> cluster, MarkerOptions options) {
    }

    /** onBeforeClusterItemRendered: sets up an item's marker. */
    protected void a(T item, MarkerOptions options) {
    }

    /** shouldRenderAsCluster: more than four items. */
    protected boolean b(a_2<T> cluster) {
        return cluster.c() > 4;
    }

    /** getBucket: the size up to 10, above that the largest bucket not over the size. */
    protected int a(a_2<T> cluster) {
        int size = cluster.c();
        if (size <= BUCKETS[0]) return size;
        for (int i = 0; i < BUCKETS.length - 1; i++) {
            if (size < BUCKETS[i + 1]) return BUCKETS[i];
        }
        return BUCKETS[BUCKETS.length - 1];
    }

    /** getClusterText: "7", or "20+" from the first bucket on. */
    protected String a(int bucket) {
        return bucket < BUCKETS[0] ? String.valueOf(bucket) : bucket + "+";
    }

    /** Replaces the drawn markers by these clusters. */
    public void onClustersChanged(Set<? extends a_2<T>> clusters) {
        for (d marker : clusterMarkers) marker.a();
        clusterMarkers.clear();
        Map<T, d> kept = new HashMap<>();
        for (a_2<T> cluster : clusters) {
            if (b(cluster)) {
                MarkerOptions options = new MarkerOptions();
                options.b = cluster.a();
                // The default hook in this stub leaves the options bare, whereas the real renderer
                // gives cluster markers an icon showing the bucket text.
                a(cluster, options);
                clusterMarkers.add(map.a(options));
                continue;
            }
            for (T item : cluster.b()) {
                if (kept.containsKey(item)) continue;
                d marker = itemMarkers.remove(item);
                if (marker == null) {
                    MarkerOptions options = new MarkerOptions();
                    options.b = item.a();
                    a(item, options);
                    marker = map.a(options);
                }
                kept.put(item, marker);
            }
        }
        for (d marker : itemMarkers.values()) marker.a();
        itemMarkers = kept;
        markerItems.clear();
        for (Map.Entry<T, d> entry : kept.entrySet()) markerItems.put(entry.getValue(), entry.getKey());
    }

    /** Returns the item drawn by this marker, or null. */
    public T getClusterItem(d marker) {
        return markerItems.get(marker);
    }
}
