// Stand-in for android-maps-utils' clustering Algorithm (obfuscated name a.a.a_2).
package com.google.maps.android.a.a;

import com.google.maps.android.a.b_2;

import java.util.Collection;
import java.util.Set;

public interface a_2<T extends b_2> {
    /** addItem */
    void a(T item);

    /** addItems */
    void a(Collection<T> items);

    /** removeItem */
    void b(T item);

    /** getClusters */
    Set<? extends com.google.maps.android.a.a_2<T>> a(double zoom);

    /** getItems */
    Collection<T> a();
}
