// Stand-in for Google Maps' Marker (obfuscated name d): a marker kept by the map stand-in.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class d {
    /** The marker delegate; the app opens and closes the info window through it. */
    public final Delegate a = new Delegate();

    private final com.google.android.gms.maps.c map;
    private final String id;
    private final String title;
    private final a_2 icon;
    private LatLng position;

    public d(com.google.android.gms.maps.c map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.title = options.c;
        this.icon = options.e_2;
        // Only title, icon and position are kept; the draggable flag in the options is ignored,
        // though real markers keep it.
        this.position = options.b;
    }

    /** remove */
    public void a() {
        map.removeMarker(this);
    }

    /** getId */
    public String b() {
        return id;
    }

    /** getPosition */
    public LatLng c() {
        return position;
    }

    /** setPosition */
    public void a(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    /** The drawable resource of the marker's icon, or 0 for none or a bitmap. */
    public int getIconResource() {
        return icon != null ? icon.resourceId : 0;
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    /** Stand-in for the marker delegate. */
    public final class Delegate {
        /** showInfoWindow */
        public void g() throws RemoteException {
            map.showInfoWindow(d.this);
        }

        /** hideInfoWindow */
        public void h() throws RemoteException {
            map.hideInfoWindow(d.this);
        }
    }
}
