// Stand-in for GoogleAuthUtil (obfuscated name b): no account tokens are cached, so there is nothing to clear.
package com.google.android.gms.auth;

import android.content.Context;

/**
 * clearToken does nothing in this stub, unlike GoogleAuthUtil, which removes the token from its
 * cache.
 */
public final class b {
    /** clearToken. */
    public static void a(Context context, String token) {
    }
}
