/*
 * Stand-in for Google Play services' CameraUpdate (the real one lives in the Play services app on
 * a phone), written for running this app under Robolectric. It only carries the new camera
 * target; zoom and padding are ignored.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
