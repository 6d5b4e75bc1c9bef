// Stand-in for the Google Maps Android API (a renderer, not served): a camera move, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final float zoomBy;

    /** A null target keeps the current one, a NaN zoom keeps the current zoom; zoomBy is added after. */
    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraPosition applyTo(CameraPosition current) {
        float newZoom = (Float.isNaN(zoom) ? current.zoom : zoom) + zoomBy;
        return new CameraPosition.Builder().target(target != null ? target : current.target).zoom(newZoom).build();
    }
}
