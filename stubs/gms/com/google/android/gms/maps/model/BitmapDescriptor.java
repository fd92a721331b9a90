/*
 * Stand-in for Google Play services' BitmapDescriptor (the real one lives in the Play services app
 * on a phone), written for running this app under Robolectric. It only remembers the resource id.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
