/*
 * Stand-in for Google Play services' OnMapReadyCallback (the real one lives in the Play services
 * app on a phone), written for running this app under Robolectric.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
