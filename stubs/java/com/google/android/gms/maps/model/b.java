// Stand-in for Google Maps' BitmapDescriptorFactory (obfuscated name b).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class b {
    private b() {
    }

    /** fromResource */
    public static a_2 a(int resourceId) {
        return new a_2(resourceId, null);
    }

    /** fromBitmap */
    public static a_2 a(Bitmap bitmap) {
        return new a_2(0, bitmap);
    }
}
