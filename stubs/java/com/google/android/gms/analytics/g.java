// Stand-in for Play services' analytics Tracker under its obfuscated name g: keeps every hit it is sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class g {
    /** Hits sent so far, each with the tracker's set values merged in. */
    public final List<Map<String, String>> hits = new ArrayList<>();
    private final HashMap<String, String> params = new HashMap<>();

    g(String trackingId) {
        params.put("&tid", trackingId);
    }

    /** set. */
    public synchronized void a(String key, String value) {
        params.put(key, value);
    }

    /** send. */
    public synchronized void a(Map<String, String> hit) {
        HashMap<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        // The hit is only kept in this list, unlike the real Tracker, which dispatches it to
        // Google Analytics.
        hits.add(sent);
    }
}
