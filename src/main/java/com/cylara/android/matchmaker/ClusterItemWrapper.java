/*
 * Presents one clusterable item as a cluster of size one and as an entry for ClusterIndex's tree.
 * The position and the point from ClusterIndex's shared projection are computed once at
 * construction, so a later change to the item's position is not seen. Equality and hash code
 * follow the wrapped item.
 */
package com.cylara.android.matchmaker;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.a.b_2;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

final class ClusterItemWrapper<T extends b_2> implements com.google.maps.android.a.a_2<T>, com.google.maps.android.d.b {
    final T item;
    private Set<T> itemSet;
    private final LatLng position;
    final com.google.maps.android.b.b point;

    ClusterItemWrapper(T item) {
        this.item = item;
        this.position = item.a();
        this.point = ClusterIndex.PROJECTION.a(this.position);
        this.itemSet = Collections.singleton(this.item);
    }

    @Override
    public final LatLng a() {
        return position;
    }

    @Override
    public final Collection b() {
        return itemSet;
    }

    @Override
    public final int c() {
        // The count is always 1, so ClusterRenderer's b check, which needs more than one, draws it
        // as a single person.
        return 1;
    }

    @Override
    public final com.google.maps.android.b.b d() {
        return this.point;
    }

    @Override
    public final boolean equals(Object o) {
        return this == o || (o instanceof ClusterItemWrapper<?>) && this.item.equals(((ClusterItemWrapper<?>) o).item);
    }

    @Override
    public final int hashCode() {
        return item.hashCode();
    }
}
