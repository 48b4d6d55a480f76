// Stand-in for Play services' GoogleApiClient (obfuscated name h): connecting always succeeds and
// the callbacks run on the main thread, as with the real client.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class h {
    /** Application context, used by the location stand-in. */
    public final Context context;
    private final ArrayList<j> callbacks;
    private volatile boolean connected;
    private volatile boolean connecting;

    h(Context context, ArrayList<j> callbacks) {
        this.context = context.getApplicationContext();
        this.callbacks = callbacks;
    }

    /** connect: marks the client connected and calls onConnected on the main thread. */
    public void b() {
        if (connected || connecting)
            return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting)
                    return;
                connecting = false;
                // Connecting always succeeds in this stub, whereas the real client can fail and
                // report to its connection-failed listeners instead.
                connected = true;
                for (j callback : new ArrayList<>(callbacks))
                    callback.a((Bundle) null);
            }
        });
    }

    /** disconnect. */
    public void c() {
        connecting = false;
        connected = false;
    }

    /** isConnected. */
    public boolean e() {
        return connected;
    }

    /** isConnecting. */
    public boolean f() {
        return connecting;
    }
}
