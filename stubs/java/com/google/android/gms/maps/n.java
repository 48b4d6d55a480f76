// Stand-in for Google Maps' UiSettings (obfuscated name n): no controls are drawn.
package com.google.android.gms.maps;

import android.os.RemoteException;

public final class n {
    /** The settings delegate, called directly by the app. */
    public final Delegate a = new Delegate();

    /** Stand-in for the UiSettings delegate. */
    public static final class Delegate {
        /** setMyLocationButtonEnabled; there is no button, so it changes nothing. */
        public void c(boolean enabled) throws RemoteException {
        }
    }
}
