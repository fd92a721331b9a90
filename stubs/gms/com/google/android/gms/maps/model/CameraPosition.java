/*
 * Stand-in for Google Play services' CameraPosition (the real one lives in the Play services app
 * on a phone), written for running this app under Robolectric. Only the target is kept.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    /**
     * The real constructor also takes zoom, tilt and bearing.
     */
    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
