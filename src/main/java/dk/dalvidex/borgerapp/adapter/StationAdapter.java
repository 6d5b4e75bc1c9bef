/*
 * Feeds a RecyclerView with one card per DistanceItem, showing title, subtitle, address and a
 * distance in km, and hides the lines that have nothing to show. During binding each card stores
 * its DistanceItem as a view tag. The adapter is every card's click listener and passes that
 * tagged item to listener when one is set. findPositionById lets a caller turn a station id into a
 * list position.
 */
package dk.dalvidex.borgerapp.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.api.DistanceItem;
import dk.dalvidex.util.AppUtils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * This Adapter class is for CardView of Station List
 */
public final class StationAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private List<DistanceItem> stations;
    private int position = 0;
    public StationClickListener<DistanceItem> listener;

    public interface StationClickListener<Model> {
        public void onSelected(Model item);
    }

    /**
     * Item from the most recent bind; each onBindViewHolder call overwrites it, so it only
     * describes the row being bound at that moment.
     */
    private DistanceItem currentStation;

    public StationAdapter(List<DistanceItem> stations) {
        this.stations = stations;
    }

    @Override
    public final int getItemCount() {
        return stations.size();
    }

    /**
     * Scans the list in order and returns the index of the first item whose id matches. If nothing
     * matches, the counter ends at the list size, one past the last valid index, so a caller has
     * to check the result against getItemCount before using it as a position.
     */
    public final int findPositionById(long stationId) {
        int position = 0;
        for (DistanceItem di : stations) {
            if (di.id == stationId)
                return position;
            position++;
        }
        return position;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_stationlist, parent, false);
        // The adapter itself handles clicks for every card and tells the cards apart by the tag
        // set in onBindViewHolder.
        v.setOnClickListener(this);
        AppUtils.setPoliceFont(v.getContext(),v.findViewById(R.id.cv_stationlist_name));
        AppUtils.setPoliceFont(v.getContext(),v.findViewById(R.id.cv_stationlist_address));
        return new StationViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        currentStation = stations.get(i);
        StationViewHolder itemHolder = (StationViewHolder) holder;
        itemHolder.itemView.setTag(stations.get(i));
        itemHolder.nameView.setText(currentStation.title);
        // A blank or whitespace-only subtitle removes the address line (GONE) so the card
        // collapses. Otherwise the text is set and the view is made visible again, which is needed
        // because a recycled holder may still be hidden from an earlier row.
        if (currentStation.subtitle.trim().equals("")) {
            itemHolder.addressView.setVisibility(View.GONE);
        } else {
            itemHolder.addressView.setText(currentStation.subtitle);
            itemHolder.addressView.setVisibility(View.VISIBLE);
        }

        // Same rule for the address field, which fills the city line.
        if (currentStation.address.trim().equals("")) {
            itemHolder.cityView.setVisibility(View.GONE);
        } else {
            itemHolder.cityView.setText(currentStation.address);
            itemHolder.cityView.setVisibility(View.VISIBLE);
        }

        // -1 marks an unknown distance. INVISIBLE rather than GONE keeps the view's space, so the
        // card layout does not shift.
        if (currentStation.distance == -1) {
            itemHolder.distanceView.setVisibility(View.INVISIBLE);
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("0.0");
            // DecimalFormat uses the default locale's decimal separator, and replacing a comma
            // forces a dot. E.g. 2.36 formats as "2,4" in a comma locale and is shown as "2.4 km".
            itemHolder.distanceView.setText(decimalFormat.format(currentStation.distance).replace(",", ".") + " km");
            itemHolder.distanceView.setVisibility(View.VISIBLE);
        }
    }

    public static final class StationViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView nameView, addressView, cityView, distanceView;

        StationViewHolder(View v) {
            super(v);
            card = v.findViewById(R.id.cv_container_stationlist);
            nameView = v.findViewById(R.id.cv_stationlist_name);
            addressView = v.findViewById(R.id.cv_stationlist_address);
            cityView = v.findViewById(R.id.cv_stationlist_city);
            distanceView = v.findViewById(R.id.cv_stationlist_distance);
        }
    }

    @Override
    public final void onClick(View v) {
        // Taps are dropped while no listener is set.
        if (listener != null) {
            listener.onSelected((DistanceItem) v.getTag());
        }
    }
}
