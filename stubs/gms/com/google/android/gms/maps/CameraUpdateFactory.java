/*
 * Stand-in for Google Play services' CameraUpdateFactory (the real one lives in the Play services
 * app on a phone), written for running this app under Robolectric. newLatLngBounds targets the
 * centre of the bounds (plain midpoint of the corners).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        // Padding is ignored and the zoom is left alone, while the real update zooms so the whole
        // box fits on screen.
        return new CameraUpdate(new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2));
    }
}
