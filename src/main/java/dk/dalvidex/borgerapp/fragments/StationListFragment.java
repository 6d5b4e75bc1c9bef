/*
 * Lists every station row returned by StationStore.queryStations, each with its distance from a
 * location given in the arguments, sorted by DistanceItem's natural order. onAttach runs before
 * onCreateView and casts the host activity to OnStationSelectedListener. onCreateView then reads
 * lat, lng and id, turns the rows into DistanceItem objects, sorts them and scrolls to the station
 * with the given id. A tap on a row goes through StationAdapter's listener to onStationSelected,
 * with that station's location and row id.
 */
package dk.dalvidex.borgerapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.adapter.StationAdapter;
import dk.dalvidex.borgerapp.api.DistanceItem;
import dk.dalvidex.borgerapp.api.StationStore;
import dk.dalvidex.borgerapp.utils.DistrictLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Presents list of station near you.
 */
public class StationListFragment extends Fragment {
    private static final String TAG = StationListFragment.class.getName();

    /**
     * Keep track on the parent view
     */
    private View rootView;


    private RecyclerView recyclerView;
    private DistrictLinearLayoutManager layoutManager;
    private StationAdapter stationAdapter;

    /**
     * Host activity set in onAttach; the click handler below calls it without a null check.
     */
    OnStationSelectedListener listener;
    private LatLng userLocation;
    /**
     * Row id to scroll to; it reads as 0 when the argument is missing.
     */
    private long stationId;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_stationlist, container, false);

        final Bundle args = getArguments();
        // Missing keys read as 0, which lands in the unknown-location case below.
        final double latitude = args.getDouble("lat");
        final double longitude = args.getDouble("lng");
        userLocation = new LatLng(latitude, longitude);
        stationId = args.getLong("id");

        recyclerView = rootView.findViewById(R.id.recyclerview_stationlist);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        Context context = getActivity();

        // use a linear layout manager with vertical orientation
        layoutManager = new DistrictLinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        final ArrayList<DistanceItem> stations = new ArrayList<DistanceItem>();

        final StationStore db = new StationStore(context);
        // beginRead is called before the query; after the loop, the cursor is closed before the
        // store.
        db.beginRead();
        StationStore.StationCursor results = db.queryStations();
        // Each pass reads the current row and calls moveNext last, so the loop ends when hasNext
        // reports false.
        while (results.hasNext()) {
            final long id = results.getRowId();
            final String name = results.getName();
            final String address = results.getAddress();
            final String city = results.getPostalCode() + " " + results.getCity();

            // calculate distance
            final LatLng location = results.getLatLng();
            final float distanceKm;
            // A location of exactly (0, 0) counts as unknown and gets distance -1 instead of a
            // computed one.
            if (userLocation.latitude == 0 && userLocation.longitude == 0) {
                distanceKm = -1;
            } else {
                // distanceBetween writes the distance in metres to index 0 and the initial bearing
                // to index 1; for example, 2500 m is stored as 2.5 km.
                float[] distances = new float[2];
                Location.distanceBetween(userLocation.latitude, userLocation.longitude, location.latitude, location.longitude, distances);
                distanceKm = distances[0] / 1000;
            }

            final LatLng loc = results.getLatLng();

            DistanceItem station = new DistanceItem(id, name, address, city, distanceKm, loc);

            stations.add(station );
            results.moveNext();
        }
        results.close();
        db.close();
        System.out.println("Just added: " + stations.size());

        // The order comes from DistanceItem's compareTo, which also decides where -1 distances
        // land.
        Collections.sort(stations);

        // specify an adapter which wraps the station data set
        stationAdapter = new StationAdapter(stations);
        // Forwards the tapped item's location and id to the host activity, relying on onAttach
        // having set listener.
        stationAdapter.listener = new StationAdapter.StationClickListener() {

            @Override
            public void onSelected(final Object obj) {
                final DistanceItem element = (DistanceItem) obj;
                Log.d(TAG, "Click station: " + element.title);
                listener.onStationSelected(element.location, element.id);
            }
        };

        // Update the selection in the recycler view
        stationAdapter.notifyDataSetChanged();

        // Scroll to the station with the given id
        int stationPosition = stationAdapter.findPositionById(stationId);

        // stationPosition is looked up after sorting, so it refers to the sorted order.
        layoutManager.scrollToPosition(stationPosition);

        recyclerView.setAdapter(stationAdapter);

        return rootView;
    }

    /**
     * Runs before onCreateView; a host that does not implement the interface fails here with its
     * own name in the message, not later on the first tap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnStationSelectedListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnStationSelectedListener");
        }
    }


    /**
     * Implemented by the host activity to receive the chosen station's coordinates and row id.
     */
    public interface OnStationSelectedListener {
        void onStationSelected(final LatLng location, final long id);
    }
}
