// Stand-in for Play services' LocationServices (obfuscated name g).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class g {
    /** API. */
    public static final Api a = new Api();
    /** FusedLocationApi. */
    public static final FusedLocationProviderApi b = new FusedLocationProviderApi();
}
