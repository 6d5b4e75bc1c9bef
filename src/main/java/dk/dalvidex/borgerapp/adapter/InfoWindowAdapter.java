/*
 * Supplies the Google Maps info window for markers: one layout is inflated once and the same view
 * is refilled and returned for every marker, showing its title and, when not blank, its snippet as
 * an address.
 */
package dk.dalvidex.borgerapp.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import dk.dalvidex.borgerapp.R;

public final class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final View infoView;

    @SuppressLint("InflateParams")
    public InfoWindowAdapter(final Activity activity) {
        // Inflated without a parent because the map renders the returned view itself; this single
        // instance serves all markers.
        infoView = activity.getLayoutInflater().inflate(R.layout.activity_policestation_map_infowindow, null);
    }

    @Override
    public View getInfoWindow(final Marker marker) {

        ((TextView) infoView.findViewById(R.id.infowindow_name)).setText(marker.getTitle());

        // A blank marker.getSnippet() hides the address row. The else branch has to make the row visible
        // again because the same view is reused.
        if (marker.getSnippet().trim().equals("")) {
            infoView.findViewById(R.id.infowindow_address).setVisibility(View.GONE);
        } else {
            ((TextView) infoView.findViewById(R.id.infowindow_address)).setText(marker.getSnippet());
            infoView.findViewById(R.id.infowindow_address).setVisibility(View.VISIBLE);
        }

        return infoView;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        // Not consulted here, since the map asks getInfoContents only when getInfoWindow returns
        // null.
        return null;
    }
}
