// Stand-in for Play services' FusedLocationProviderApi (the type of LocationServices.FusedLocationApi):
// hands the work to Android's own LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.h;

import java.util.HashMap;

public final class FusedLocationProviderApi {
    /** Extra under which a fix reaches the PendingIntent (KEY_LOCATION_CHANGED). */
    private static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    private final HashMap<PendingIntent, LocationListener> listeners = new HashMap<>();

    /** getLastLocation: the newest last known location of any provider, or null. */
    public Location a(h client) {
        LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            // Picks the newest fix among all LocationManager providers by time, whereas the fused
            // provider keeps and returns its own last location.
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }

    /**
     * requestLocationUpdates: every fix of an enabled provider is sent to the PendingIntent with
     * the location under KEY_LOCATION_CHANGED.
     */
    public void a(h client, LocationRequest request, final PendingIntent intent) {
        a(client, intent);
        final Context context = client.context;
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                try {
                    intent.send(context, 0, new Intent().putExtra(KEY_LOCATION_CHANGED, location));
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        };
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true))
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                manager.requestLocationUpdates(provider, request.c, 0f, listener, Looper.getMainLooper());
        synchronized (listeners) {
            listeners.put(intent, listener);
        }
    }

    /** removeLocationUpdates. */
    public void a(h client, PendingIntent intent) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(intent);
        }
        if (listener != null)
            ((LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
    }
}
