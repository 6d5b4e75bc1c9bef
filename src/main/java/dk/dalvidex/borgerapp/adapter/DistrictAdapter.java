/*
 * Feeds a RecyclerView with one card per PathNode, showing its name and a numbered label, and
 * tracks a single selected row. The selected row gets yellow text and every other row white. Each
 * card carries its PathNode as a view tag, so the one shared click handler can read the tapped
 * node back and pass it to the listener. The constructor sets the starting selection, and clicks
 * do nothing until listener is assigned.
 */
package dk.dalvidex.borgerapp.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.api.PathNode;
import dk.dalvidex.util.AppUtils;

import java.util.List;

public final class DistrictAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private List<PathNode> districts;
    /**
     * Index of the highlighted row; -1 matches no row because list positions start at 0. It is
     * public, so callers can read or change the selection directly.
     */
    public int selectedPosition = -1;
    public DistrictClickListener<PathNode> listener;
    /**
     * Width of the selected card as it was when that card was last bound; 0 until a selected row
     * has been bound.
     */
    private int itemWidth = 0;

    public interface DistrictClickListener<Model> {
        public void onSelected(Model item);
    }

    public DistrictAdapter(List<PathNode> districts, int position) {
        this.districts = districts;
        selectedPosition = position;
    }

    @Override
    public final int getItemCount() {
        return districts.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_districts, parent, false);
        // The adapter itself handles clicks for every card and tells the cards apart by the tag
        // set in onBindViewHolder.
        v.setOnClickListener(this);
        AppUtils.setPoliceFont(v.getContext(), v.findViewById(R.id.cv_district_name));
        AppUtils.setPoliceFont(v.getContext(), v.findViewById(R.id.cv_district_number));
        return new DistrictViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        DistrictViewHolder holder = (DistrictViewHolder) viewHolder;
        PathNode district = districts.get(i);
        // Holders are recycled, so both the selected state and the colours are set on every bind;
        // otherwise a reused card could keep the highlight of the row it showed before.
        holder.itemView.setSelected(selectedPosition == i);
        holder.itemView.setTag(district);

        if (selectedPosition == i) {
            holder.nameView.setTextColor(holder.itemView.getResources().getColor(R.color.dalvidex_yellow));
            holder.numberView.setTextColor(holder.itemView.getResources().getColor(R.color.dalvidex_yellow));
            itemWidth = holder.itemView.getWidth();
        } else {
            holder.nameView.setTextColor(holder.itemView.getResources().getColor(R.color.white));
            holder.numberView.setTextColor(holder.itemView.getResources().getColor(R.color.white));
        }

        holder.nameView.setText(district.name);
        // The label is the kreds string plus a one-based position, e.g. the row at index 0 shows
        // that text followed by " 1".
        holder.numberView.setText(
                holder.itemView.getResources().getString(R.string.kreds) + " " + (i + 1));
    }

    public static final class DistrictViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView nameView, numberView;

        DistrictViewHolder(View v) {
            super(v);
            card = v.findViewById(R.id.cv_container);
            nameView = v.findViewById(R.id.cv_district_name);
            numberView = v.findViewById(R.id.cv_district_number);
        }
    }

    @Override
    public final void onClick(View v) {
        if (listener != null) {

            PathNode district = ((PathNode)v.getTag());
            // The new selection comes from the node's own index field, not from the adapter
            // position, while onBindViewHolder compares selectedPosition with the list position.
            selectedPosition = district.index;
            v.setSelected(true);
            listener.onSelected((PathNode) v.getTag());
        }
    }
}
