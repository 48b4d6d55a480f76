// Stand-in for android-maps-utils' StaticCluster (obfuscated name a.a.f): a cluster with a fixed
// centre.
package com.google.maps.android.a.a;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.a.b_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class f<T extends b_2> implements com.google.maps.android.a.a_2<T> {
    private final LatLng center;
    private final List<T> items = new ArrayList<>();

    public f(LatLng center) {
        this.center = center;
    }

    /** add */
    public boolean a(T item) {
        return items.add(item);
    }

    /** remove */
    public boolean b(T item) {
        return items.remove(item);
    }

    @Override
    public LatLng a() {
        return center;
    }

    @Override
    public Collection<T> b() {
        return items;
    }

    @Override
    public int c() {
        return items.size();
    }
}
