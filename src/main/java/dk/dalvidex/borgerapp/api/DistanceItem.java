/*
 * A list entry with a title, an address, a map position and a distance, ordered by distance when
 * sorted.
 */
package dk.dalvidex.borgerapp.api;

import com.google.android.gms.maps.model.LatLng;

public final class DistanceItem implements Comparable {
    public long id;
    public String title;
    public String subtitle;
    public String address;
    public float distance;
    public LatLng location;

    public DistanceItem(long id, String title, String subtitle, String address, float distance, LatLng location) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.address = address;
        this.distance = distance;
        this.location = location;
    }

    /**
     * Takes a raw Object, so comparing with anything that is not a DistanceItem throws
     * ClassCastException. Distances 3.5 and 1.2 give 1, so sorting puts the nearest item first.
     */
    @Override
    public final int compareTo(final Object other) {
        DistanceItem item = (DistanceItem) other;
        if (this.distance > item.distance) {
            return 1;
        } else if (this.distance < item.distance) {
            return -1;
        } else {
            return 0;
        }
    }
}
