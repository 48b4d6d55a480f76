/*
 * A static flag guards the com.facebook.o.a call, so each init after the first returns at once.
 */
package com.cylara.android.matchmaker;

import android.content.Context;

public final class SdkInitializer {

    private static boolean initialized = false;

    public static void init(Context context){
        if(initialized) return;
        com.facebook.o.a(context);
        initialized = true;
    }
}
