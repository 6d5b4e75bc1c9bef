// Stand-in for the Google Maps Android API (a renderer, not served): a marker image, here a marker hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
