// Stand-in for Play services' HitBuilders.EventBuilder (obfuscated name c).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class c {
    private final HashMap<String, String> params = new HashMap<>();

    public c() {
        params.put("&t", "event");
    }

    /** set. */
    public c a(String key, String value) {
        params.put(key, value);
        return this;
    }

    /** build. */
    public Map<String, String> a() {
        return new HashMap<>(params);
    }
}
