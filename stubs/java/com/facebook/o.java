// Stand-in for the Facebook SDK's FacebookSdk (obfuscated name o): signs nobody in and holds no key.
package com.facebook;

import android.content.Context;

/**
 * Unlike the real sdkInitialize, which reads the application id from the app's metadata, this stub
 * reads nothing from the context.
 */
public final class o {
    /** sdkInitialize: nothing to set up. */
    public static void a(Context context) {
    }
}
