// Stand-in for the Google Maps Android API (a renderer, not served): the map's controls. The
// stand-in draws no controls, so the settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    /**
     * Empty here; the real setters toggle map controls.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
