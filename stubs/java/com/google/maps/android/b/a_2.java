// Stand-in for android-maps-utils' geometry Bounds (obfuscated name b.a_2): an axis-aligned box.
package com.google.maps.android.b;

public class a_2 {
    /** minX, minY, maxX, maxY, midX, midY */
    public final double a, b, c, d, e, f;

    public a_2(double minX, double maxX, double minY, double maxY) {
        a = minX;
        b = minY;
        c = maxX;
        d = maxY;
        e = (minX + maxX) / 2;
        f = (minY + maxY) / 2;
    }

    /** contains, edges included */
    public boolean a(double x, double y) {
        return a <= x && x <= c && b <= y && y <= d;
    }
}
