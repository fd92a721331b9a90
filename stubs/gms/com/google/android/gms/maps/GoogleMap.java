/*
 * Stand-in for Google Play services' GoogleMap (the real one lives in the Play services app on a
 * phone), written for running this app under Robolectric. Nothing is drawn: the map keeps the
 * camera target, the markers and the polylines in memory. getMarkers() and getPolylines() are
 * stand-in additions so tests can read that state. The camera starts at (0, 0); moveCamera and
 * animateCamera both set the target at once. snapshot() calls back directly with a blank bitmap;
 * the map-loaded callback is posted to the main looper.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private LatLng target = new LatLng(0, 0);

    GoogleMap() {
    }

    /** Nothing is drawn, so the map type changes nothing. */
    public void setMapType(int type) {
    }

    /** Nothing is drawn, so traffic changes nothing. */
    public void setTrafficEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void animateCamera(CameraUpdate update) {
        target = update.target;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target);
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /** Calls back at once with a blank 100 x 100 bitmap. */
    public void snapshot(SnapshotReadyCallback callback) {
        callback.onSnapshotReady(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
    }

    /** Posts onMapLoaded() to the main looper. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        // A null callback returns here and leaves any callback posted earlier to run, while in
        // Play services passing null unsets the callback.
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    /** Stand-in addition for tests: the markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** Stand-in addition for tests: the polylines now on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
    }
}
