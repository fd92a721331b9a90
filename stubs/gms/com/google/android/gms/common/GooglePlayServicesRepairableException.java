/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException (the real one lives in
 * the Play services app on a phone), written for running this app under Robolectric. A plain
 * checked exception; the stand-in never throws it.
 */
package com.google.android.gms.common;

/**
 * Unlike the Play services exception, it has no status code or repair intent.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
