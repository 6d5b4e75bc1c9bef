// Stand-in for the Google Maps Android API (a renderer, not served): the fragment that shows a map,
// declared in layouts as <fragment class="com.google.android.gms.maps.SupportMapFragment">.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    /** The map's view is a plain land-coloured placeholder; the map belongs to it. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain coloured frame; the real fragment's view draws the map.
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4D8);
        map = new GoogleMap(view);
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
        return view;
    }

    /** Hands this fragment's one map to the callback on the main looper, once the map's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no main-thread check here; the real getMapAsync throws when called off the main
        // thread.
        if (map == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(ready);
            }
        });
    }
}
