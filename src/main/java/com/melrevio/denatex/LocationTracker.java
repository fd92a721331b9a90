package com.melrevio.denatex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class LocationTracker {

    Context context;
    LocationManager locationManager;

    /**
     * Clears the route totals in AppUtils before any updates start. Always returns true, even when
     * neither location permission is granted and no listener is registered.
     */
    public boolean startLocationUpdates(Context rawContext) {
        context = rawContext;
        AppUtils.routeDistance = 0;
        AppUtils.routeTime = 0;
        AppUtils.routeCost = 0;
        // The manager is fetched once and reused, so later calls register the listeners on the
        // same instance.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Zero minimum time and distance ask for every fix the provider delivers. Both
            // providers stay registered until the first GPS fix arrives.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
            AppUtils.locationUpdatesStarted = true;
        } else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // coarse permission covers the network provider only; GPS needs fine
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
            AppUtils.locationUpdatesStarted = true;
        }
        return true;
    }

    /**
     * Every GPS fix reaches AppUtils. The first one, seen while gpsFixed is still false, also
     * removes the network listener, so from then on only GPS feeds the location.
     */
    LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            AppUtils.updateLocation(location);
            // first GPS fix: stop listening to the network provider
            if (!AppUtils.gpsFixed && locationManager != null) {
                locationManager.removeUpdates(networkListener);
                AppUtils.gpsFixed = true;
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };


    /**
     * Network fixes feed AppUtils only until the first GPS fix removes this listener.
     */
    LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            AppUtils.updateLocation(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };
}
