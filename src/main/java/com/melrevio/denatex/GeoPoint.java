/*
 * Plain holder for a point's latitude, longitude and address text; the empty constructor leaves
 * them at their defaults.
 */
package com.melrevio.denatex;

public class GeoPoint {

    double latitude, longitude;
    String address;

    // constructor
    public GeoPoint() {

    }
}
