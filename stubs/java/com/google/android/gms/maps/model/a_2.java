// Stand-in for Google Maps' BitmapDescriptor (obfuscated name a_2): an icon from a resource or a
// bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class a_2 {
    final int resourceId;
    final Bitmap bitmap;

    a_2(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
