/*
 * Stand-in for Google Play services' GoogleApiAvailability (the real one lives in the Play
 * services app on a phone), written for running this app under Robolectric. It always reports
 * that Play services are available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Always answers ConnectionResult.SUCCESS. */
    public int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored, while Play services checks what is installed on the device.
        return ConnectionResult.SUCCESS;
    }
}
