// Stand-in for the Google Maps Android API (a renderer, not served): a map that keeps its camera,
// markers and listeners, drawn as a plain placeholder view with a dot per marker and the open info window
// over its marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final FrameLayout view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Map<Marker, View> markers = new LinkedHashMap<Marker, View>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private boolean myLocationEnabled;
    private View infoWindow;
    private Marker infoWindowMarker;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    /** A tap on the placeholder is a tap on the map at the camera target; it closes the info window. */
    GoogleMap(FrameLayout view) {
        this.view = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeInfoWindow();
                if (mapClickListener != null) {
                    mapClickListener.onMapClick(camera.target);
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.applyTo(camera);
        final CameraPosition moved = new CameraPosition.Builder().target(position.target)
                .zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom))).build();
        camera = moved;
        for (Map.Entry<Marker, View> entry : markers.entrySet()) {
            place(entry.getValue(), entry.getKey().getPosition());
        }
        if (infoWindow != null) {
            place(infoWindow, infoWindowMarker.getPosition());
        }
        // Like the real map, the listener hears of the move from the main looper, after the call.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    /** The stand-in does not animate: the camera arrives at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Draws the marker as a red dot. Tapping it asks the OnMarkerClickListener; unless that returns
     * true, the camera centres on the marker and its info window opens, as on the real map.
     */
    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options, this::showInfoWindow);
        int size = Math.round(16 * view.getResources().getDisplayMetrics().density);
        View dot = new View(view.getContext());
        dot.setBackgroundColor(Color.RED);
        dot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    marker.showInfoWindow();
                }
            }
        });
        view.addView(dot, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        place(dot, marker.getPosition());
        markers.put(marker, dot);
        return marker;
    }

    /** Removes every marker and the open info window. */
    public void clear() {
        closeInfoWindow();
        for (View dot : markers.values()) {
            view.removeView(dot);
        }
        markers.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This only stores the flag: no location layer or button is drawn and no permission is
        // checked, unlike the real map, which throws a SecurityException without location
        // permission.
        myLocationEnabled = enabled;
    }

    /** The device's last known position while my-location is on, else null (no fix). */
    @SuppressWarnings("MissingPermission")
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager manager = (LocationManager)
                view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Puts the marker's info window on the map view: the adapter's getInfoWindow, else its
     * getInfoContents in a plain frame, else title and snippet in a plain frame (none without a title).
     * Tapping the window reaches the OnInfoWindowClickListener.
     */
    private void showInfoWindow(final Marker marker) {
        if (!markers.containsKey(marker)) {
            return;
        }
        closeInfoWindow();
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null && marker.getTitle() == null) {
                return;
            }
            if (contents == null) {
                TextView text = new TextView(view.getContext());
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            detach(contents);
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.addView(contents);
            window = frame;
        }
        detach(window);
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        // The window goes on the map as a live view, unlike the real map, which draws it as a
        // still image. So a child that takes clicks itself keeps them from the
        // OnInfoWindowClickListener, and later changes to the view show at once.
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        place(window, marker.getPosition());
        infoWindow = window;
        infoWindowMarker = marker;
    }

    private void closeInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
        }
    }

    /** Shifts a view centred on the map to the point's place in the Web Mercator projection of the camera. */
    private void place(View child, LatLng point) {
        double scale = 256 * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density;
        child.setTranslationX((float) ((mercatorX(point) - mercatorX(camera.target)) * scale));
        child.setTranslationY((float) ((mercatorY(point) - mercatorY(camera.target)) * scale));
    }

    private static double mercatorX(LatLng point) {
        return point.longitude / 360.0;
    }

    private static double mercatorY(LatLng point) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return -Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static void detach(View child) {
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
    }
}
