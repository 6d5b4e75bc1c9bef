// Stand-in for the Google Maps Android API (a renderer, not served): what a new marker shows.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;

    public MarkerOptions position(LatLng latlng) {
        // Takes null here; the real setter throws on a null position.
        this.position = latlng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** The stand-in draws no markers, so the image is not kept. */
    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        return this;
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
}
