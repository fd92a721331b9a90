/*
 * Stand-in for Google Play services' Polyline (the real one lives in the Play services app on a
 * phone), written for running this app under Robolectric. remove() takes it off the list of the
 * map that made it. getPoints() lets tests read it.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> owner;
    private final List<LatLng> points;

    /** Used by the stand-in GoogleMap; owner is the map's polyline list. */
    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        this.owner = owner;
        // Width and colour from the options are dropped here.
        this.points = new ArrayList<LatLng>(options.points);
    }

    public void remove() {
        owner.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }
}
