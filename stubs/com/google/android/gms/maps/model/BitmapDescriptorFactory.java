// Stand-in for the Google Maps Android API (a renderer, not served): the marker images.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** The default (red) marker pin. */
    public static BitmapDescriptor defaultMarker() {
        // Wraps no image, unlike the real one.
        return new BitmapDescriptor();
    }
}
