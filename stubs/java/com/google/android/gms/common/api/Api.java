// Stand-in for Play services' Api (the type of LocationServices.API): a token passed to the client builder.
package com.google.android.gms.common.api;

public final class Api {
}
