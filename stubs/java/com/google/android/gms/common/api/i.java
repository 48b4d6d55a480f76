// Stand-in for Play services' GoogleApiClient.Builder (obfuscated name i).
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;

public final class i {
    private final Context context;
    private final ArrayList<j> callbacks = new ArrayList<>();

    public i(Context context) {
        this.context = context;
    }

    /** addApi: every API is served by the one client. */
    public i a(Api api) {
        return this;
    }

    /** addConnectionCallbacks. */
    public i a(j callback) {
        callbacks.add(callback);
        return this;
    }

    /** addOnConnectionFailedListener: the stand-in never fails to connect. */
    public i a(k listener) {
        // The listener is dropped, since this stub's client never fails; the real builder
        // registers it.
        return this;
    }

    /** build. */
    public h a() {
        return new h(context, callbacks);
    }
}
