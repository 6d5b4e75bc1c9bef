// Stand-in for the Google Maps Android API (a renderer, not served): a point on the globe.
package com.google.android.gms.maps.model;

/**
 * Has no equals or hashCode, unlike the real LatLng.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    /** Like the real class, clamps the latitude to [-90, 90] and wraps the longitude into [-180, 180). */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = (-180.0 <= longitude && longitude < 180.0) ? longitude
                : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }
}
