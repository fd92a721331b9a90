/*
 * Stand-in for Google Play services' PlaceAutocomplete (the real one lives in the Play services
 * app on a phone), written for running this app under Robolectric.
 *
 * IntentBuilder.build() returns an Intent with the action
 * "com.google.android.gms.location.places.ui.AUTOCOMPLETE" and no component; nothing handles it
 * here, so a test supplies the result itself. getPlace() reads the chosen point from the result
 * intent's double extras "lat" and "lng" (0 when missing).
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {
    public static final int MODE_OVERLAY = 2;

    private static final String ACTION = "com.google.android.gms.location.places.ui.AUTOCOMPLETE";

    private PlaceAutocomplete() {
    }

    /** Builds a Place from the "lat" and "lng" double extras of the result intent. */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null) {
            return null;
        }
        final LatLng latLng = new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0));
        return new Place() {
            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static class IntentBuilder {
        private final int mode;
        private AutocompleteFilter filter;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            this.filter = filter;
            return this;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // Mode, filter and activity are ignored here and nothing is thrown, while the real
            // builder uses them and throws when Play services is missing or out of date.
            return new Intent(ACTION);
        }
    }
}
