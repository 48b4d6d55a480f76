// Stand-in for Play services' ConnectionResult: only passed to OnConnectionFailedListener.
package com.google.android.gms.common;

/**
 * Empty in this stub, unlike the real class, which carries an error code.
 */
public class ConnectionResult {
}
