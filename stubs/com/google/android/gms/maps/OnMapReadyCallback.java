// Stand-in for the Google Maps Android API (a renderer, not served): told when a map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
