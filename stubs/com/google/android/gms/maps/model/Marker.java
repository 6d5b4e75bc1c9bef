// Stand-in for the Google Maps Android API (a renderer, not served): a marker placed on a map.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    /**
     * Fixed at creation here; the real Marker can be moved with setPosition.
     */
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Consumer<Marker> infoWindowShower;

    /** Made by GoogleMap.addMarker; infoWindowShower is the map's way of showing this marker's info window. */
    public Marker(MarkerOptions options, Consumer<Marker> infoWindowShower) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.infoWindowShower = infoWindowShower;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        infoWindowShower.accept(this);
    }
}
