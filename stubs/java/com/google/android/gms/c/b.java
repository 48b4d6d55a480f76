// Stand-in for GoogleCloudMessaging (obfuscated name b): registers with an id made on the device and
// kept in the stand-in's own preferences, so it stays the same for the install.
package com.google.android.gms.c;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class b {
    /** The getInstance singleton. */
    public static b d;

    private final Context context;

    private b(Context context) {
        this.context = context;
    }

    /** getInstance. */
    public static synchronized b a(Context context) {
        if (d == null)
            d = new b(context.getApplicationContext());
        return d;
    }

    /** getMessageType: the "message_type" extra, or "gcm" for a plain message. */
    public static String a(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }

    /** register: the install's registration id, made on first use. */
    public synchronized String a(String... senderIds) throws IOException {
        if (c.a == null) {
            SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
            String id = prefs.getString("registration_id", null);
            if (id == null) {
                // A random UUID serves as the registration id in this stub, whereas
                // GoogleCloudMessaging.register obtains the id from the GCM servers over the
                // network.
                id = UUID.randomUUID().toString();
                prefs.edit().putString("registration_id", id).apply();
            }
            c.a = id;
        }
        return c.a;
    }

    /** The tail of close(): nothing is held open. */
    public void a() {
    }
}
