/*
 * Stand-in for Google Play services' Place (the real one lives in the Play services app on a
 * phone), written for running this app under Robolectric. Only the location is available.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();
}
