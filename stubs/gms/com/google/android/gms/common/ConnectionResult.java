/*
 * Stand-in for Google Play services' ConnectionResult (the real one lives in the Play services
 * app on a phone), written for running this app under Robolectric. Only SUCCESS is provided.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    /**
     * No instance can be made here, unlike Play services, whose constructors are public.
     */
    private ConnectionResult() {
    }
}
