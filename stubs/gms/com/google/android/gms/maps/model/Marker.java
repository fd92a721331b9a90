/*
 * Stand-in for Google Play services' Marker (the real one lives in the Play services app on a
 * phone), written for running this app under Robolectric. remove() takes it off the list of the
 * map that made it. getPosition() and getTitle() let tests read it.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private final String title;
    private LatLng position;

    /** Used by the stand-in GoogleMap; owner is the map's marker list. */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.owner = owner;
        this.position = options.position;
        // Only position and title are kept, so the icon in the options is dropped, while Play
        // services draws the marker with it.
        this.title = options.title;
    }

    public void remove() {
        owner.remove(this);
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
