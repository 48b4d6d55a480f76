// Stand-in for Play services' LocationRequest: the fields the app sets directly.
package com.google.android.gms.location;

public final class LocationRequest {
    /** Priority (102 = balanced power accuracy). */
    public int b = 102;
    /** Interval in ms. */
    public long c = 3600000L;
    /** Fastest interval in ms. */
    public long d = 600000L;
    /** Whether the fastest interval was set explicitly. */
    public boolean e = false;

    /** create. */
    public static LocationRequest a() {
        return new LocationRequest();
    }

    /** What is left of the interval argument check; nothing to check. */
    public static void b() {
    }
}
