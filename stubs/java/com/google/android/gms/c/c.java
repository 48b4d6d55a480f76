// Stand-in for a GCM helper class (obfuscated name c) whose static GoogleCloudMessaging.close() clears.
package com.google.android.gms.c;

public final class c {
    /** The registration id handed out in this process, or null until register runs. */
    public static String a;
}
