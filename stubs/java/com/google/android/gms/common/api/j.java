// Stand-in for Play services' GoogleApiClient.ConnectionCallbacks (obfuscated name j).
package com.google.android.gms.common.api;

import android.os.Bundle;

public interface j {
    /** onConnected. */
    void a(Bundle connectionHint);

    /** onConnectionSuspended. */
    void a(int cause);
}
