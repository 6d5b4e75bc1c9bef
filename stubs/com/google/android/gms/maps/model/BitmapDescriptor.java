// Stand-in for the Google Maps Android API (a renderer, not served): a marker image, which the
// stand-in does not draw.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
