// Stand-in for Play services' GooglePlayServicesUtil (obfuscated name e): the services are always there.
package com.google.android.gms.common;

import android.content.Context;

public final class e {
    /** isGooglePlayServicesAvailable: always 0 (SUCCESS). */
    public static int a(Context context) {
        // Always SUCCESS here, unlike the real check, which reports missing or outdated services.
        return 0;
    }
}
