// Stand-in for Google Maps' GoogleMap (obfuscated name c): nothing is drawn. The map keeps its
// markers, camera and listeners; a host or test simulates taps with clickMarker, clickInfoWindow
// and clickMap, and every camera move reaches the camera-change listener.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class c {
    /** Size in dp of the view the visible region is computed for. */
    private static final double VIEW_WIDTH = 360, VIEW_HEIGHT = 640;

    /** The map delegate; the app sets most listeners and moves the camera through it. */
    public final Delegate a = new Delegate();

    private final n uiSettings = new n();
    private final List<com.google.android.gms.maps.model.d> markers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int nextMarkerId;
    private boolean myLocationEnabled;
    private c$1 markerClickListener;
    private c$3 infoWindowAdapter;
    private c$4 cameraChangeListener;
    private com.google.android.gms.maps.a.bb mapClickListener;
    private f infoWindowClickListener;
    private com.google.android.gms.maps.model.d infoWindowMarker;
    private View infoWindow;

    /** Returns the camera position (getCameraPosition). */
    public CameraPosition a() {
        return camera;
    }

    /** Returns the UI settings (getUiSettings). */
    public n b() {
        return uiSettings;
    }

    /** Returns the projection (getProjection); its visible region follows the camera. */
    public Projection c() {
        // Web-mercator at this zoom: the world is 256 * 2^zoom dp wide, y runs 0 (north) to 1.
        double world = 256 * Math.pow(2, camera.c);
        // Uses a fixed 360 x 640 dp view instead of the real map view's size; for example, zoom 2
        // gives a world of 1024 dp and halfLng = 180 / 1024 * 360 = 63.28 degrees.
        double halfLng = Math.min(180, VIEW_WIDTH / 2 / world * 360);
        double sinLat = Math.sin(Math.toRadians(camera.b.b));
        double y = 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI);
        double halfY = VIEW_HEIGHT / 2 / world;
        // Longitudes are clamped to -180..180, so a view across the antimeridian is cut short,
        // whereas real bounds can cross it with the southwest corner east of the northeast one.
        LatLng southwest = new LatLng(latitude(y + halfY), Math.max(-180, camera.b.c - halfLng));
        LatLng northeast = new LatLng(latitude(y - halfY), Math.min(180, camera.b.c + halfLng));
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    private static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }

    /** Shows or hides the own-location dot (setMyLocationEnabled). */
    public void a(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** Sets the bottom padding (setPadding); nothing is drawn, so it changes nothing here. */
    public void a(int bottom) {
    }

    /** Adds a marker (addMarker). */
    public com.google.android.gms.maps.model.d a(MarkerOptions options) {
        com.google.android.gms.maps.model.d marker =
                new com.google.android.gms.maps.model.d(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    /** Moves the camera (animateCamera, finishing at once). */
    public void a(a_2 update) {
        moveCamera(update.a);
    }

    /** Sets the info-window click listener (setOnInfoWindowClickListener). */
    public void a(f listener) {
        infoWindowClickListener = listener;
    }

    /** The camera changes at once; the listener runs next on the main looper, as on a device. */
    private void moveCamera(final CameraPosition position) {
        camera = position;
        mainHandler.post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.a(position);
        });
    }

    /** Returns whether the own-location dot is shown. */
    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Returns the markers on the map, oldest first. */
    public List<com.google.android.gms.maps.model.d> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Simulates a tap on a marker: unless the click listener consumes it, the info window opens. */
    public boolean clickMarker(com.google.android.gms.maps.model.d marker) {
        if (markerClickListener != null && markerClickListener.a(marker)) return true;
        showInfoWindow(marker);
        return false;
    }

    /** Simulates a tap on a marker's info window. */
    public void clickInfoWindow(com.google.android.gms.maps.model.d marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.c(marker);
    }

    /** Simulates a tap on the map away from markers: the info window closes. */
    public void clickMap(LatLng point) {
        infoWindowMarker = null;
        infoWindow = null;
        if (mapClickListener != null) mapClickListener.a(point);
    }

    /** Returns the marker whose info window is open, or null. */
    public com.google.android.gms.maps.model.d getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** Returns the view the info-window adapter gave for the open window (null for the default one). */
    public View getInfoWindow() {
        return infoWindow;
    }

    /** Opens a marker's info window; it opens only with an adapter view or a title. */
    public void showInfoWindow(com.google.android.gms.maps.model.d marker) {
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.a(marker);
            if (view == null) view = infoWindowAdapter.b(marker);
        }
        boolean shown = view != null || marker.getTitle() != null;
        infoWindowMarker = shown ? marker : null;
        infoWindow = shown ? view : null;
    }

    /** Closes a marker's info window if it is open. */
    public void hideInfoWindow(com.google.android.gms.maps.model.d marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindow = null;
        }
    }

    /** Takes a marker off the map (used by Marker.remove). */
    public void removeMarker(com.google.android.gms.maps.model.d marker) {
        markers.remove(marker);
        hideInfoWindow(marker);
    }

    /** Stand-in for the map delegate: listener setters and moveCamera. */
    public final class Delegate {
        /** setOnMarkerClickListener */
        public void a(c$1 listener) throws RemoteException {
            markerClickListener = listener;
        }

        /** setInfoWindowAdapter */
        public void a(c$3 adapter) throws RemoteException {
            infoWindowAdapter = adapter;
        }

        /** setOnCameraChangeListener */
        public void a(c$4 listener) throws RemoteException {
            cameraChangeListener = listener;
        }

        /** setOnMapClickListener */
        public void a(com.google.android.gms.maps.a.bb listener) throws RemoteException {
            mapClickListener = listener;
        }

        /** moveCamera */
        public void a(CameraPosition position) throws RemoteException {
            moveCamera(position);
        }
    }

    /** Stand-in for Projection: only the visible region. */
    public static final class Projection {
        private final VisibleRegion region;

        Projection(VisibleRegion region) {
            this.region = region;
        }

        /** getVisibleRegion */
        public VisibleRegion a() {
            return region;
        }
    }

    /** Stand-in for VisibleRegion: only its bounds. */
    public static final class VisibleRegion {
        /** latLngBounds */
        public final LatLngBounds f;

        VisibleRegion(LatLngBounds bounds) {
            f = bounds;
        }
    }
}
