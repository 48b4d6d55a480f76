// Stand-in for Play services' GoogleApiClient.OnConnectionFailedListener (obfuscated name k).
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public interface k {
    /** onConnectionFailed. */
    void a(ConnectionResult result);
}
