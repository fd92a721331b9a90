/*
 * Stand-in for Google Play services' BitmapDescriptorFactory (the real one lives in the Play
 * services app on a phone), written for running this app under Robolectric. Nothing is loaded.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // Unlike Play services, this works before the maps SDK is initialised.
        return new BitmapDescriptor(resourceId);
    }
}
