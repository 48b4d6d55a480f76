// Stand-in for android-maps-utils' geometry Point (obfuscated name b.b).
package com.google.maps.android.b;

public class b {
    /** x, y */
    public final double a, b;

    public b(double x, double y) {
        a = x;
        b = y;
    }
}
