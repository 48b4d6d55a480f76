// Stand-in for Play services' HitBuilders.ScreenViewBuilder (obfuscated name e).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class e {
    /** build. */
    public Map<String, String> a() {
        HashMap<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        return hit;
    }
}
