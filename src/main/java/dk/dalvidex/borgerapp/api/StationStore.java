/*
 * Wraps a TightDB file of stations in the app's cache directory. The constructor opens the
 * SharedGroup, and the caller then opens a read transaction with beginRead or assigns
 * writeTransaction. The query methods take tables from whichever transaction is set, read first.
 * Results come back as cursors over TableView rows with their own close. close releases the
 * transactions and then the group.
 */
package dk.dalvidex.borgerapp.api;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.tightdb.ReadTransaction;
import com.tightdb.SharedGroup;
import com.tightdb.Table;
import com.tightdb.TableView;
import com.tightdb.WriteTransaction;

import java.io.File;

/**
 * Open with beginRead or set writeTransaction before querying, and call close when done.
 */
public class StationStore {
    private static final String TAG = StationStore.class.getName();

    /**
     * The three handles are public. No method here begins a write, so a caller that writes assigns
     * writeTransaction itself.
     */
    public SharedGroup sharedGroup;
    public ReadTransaction readTransaction;
    public WriteTransaction writeTransaction;

    /**
     * Every instance opens the same stations.tdb in the cache directory.
     */
    public StationStore(final Context context) {
        // Open TightDb
        final File file = new File(context.getCacheDir(), "stations.tdb");
        // Only the SharedGroup is opened here; readTransaction and writeTransaction stay null until set.
        this.sharedGroup = new SharedGroup(file.getAbsolutePath());
    }

    /**
     * Both helpers match one long column by equality and return every matching row; each call
     * looks the column up by name.
     */
    public static TableView queryByRowId(Table table, long rowId) {
        return table.where().equalTo(table.getColumnIndex("rowId"), rowId).findAll();
    }

    public static TableView queryByParentRowId(Table table, long parentRowId) {
        return table.where().equalTo(table.getColumnIndex("parentRowId"), parentRowId).findAll();
    }

    /**
     * Uses readTransaction when set, otherwise writeTransaction; one of them must be non-null.
     */
    public final DistrictCursor getDistricts(long parentRowId) {
        // With both transactions null this throws NullPointerException. Example: parentRowId 7
        // gives a cursor over the Stationer_Afdelinger rows whose parentRowId is 7.
        Table table;
        if (readTransaction != null) {
            table = readTransaction.getTable("Stationer_Afdelinger");
        } else {
            table = writeTransaction.getTable("Stationer_Afdelinger");
        }
        return new DistrictCursor(queryByParentRowId(table, parentRowId));
    }

    /**
     * The table of the given name, from readTransaction when set, otherwise from writeTransaction.
     */
    public final Table getTable(String name) {
        return readTransaction != null ? readTransaction.getTable(name) : writeTransaction.getTable(name);
    }

    /**
     * Transactions are closed before the group they came from. Nulling all three afterwards makes
     * a repeated close a no-op.
     */
    public final void close() {
        if (writeTransaction != null) {
            writeTransaction.close();
        }
        if (readTransaction != null) {
            readTransaction.close();
        }
        if (sharedGroup != null) {
            sharedGroup.close();
        }
        writeTransaction = null;
        readTransaction = null;
        sharedGroup = null;
    }

    /**
     * Needs an open sharedGroup, so it fails after close. The new transaction replaces any value
     * in readTransaction.
     */
    public final void beginRead() {
        readTransaction = sharedGroup.beginRead();
    }

    /**
     * Reads only readTransaction, never writeTransaction. Every path except the inner read returns 0, exceptions
     * included, so 0 means no timestamp.
     */
    public final long getTimestamp() {
        try {
            Table table = readTransaction.getTable("Root");
            // getColumnIndex returns -1 when the Root table has no timestamp column. Example: a
            // Root with one row whose timestamp is 1000 gives 1000; an empty Root or a null
            // readTransaction gives 0.
            long col = table.getColumnIndex("timestamp");
            if(col != -1) {
                if (table.size() >= 1) {
                    // Only row 0 is read; further rows are ignored.
                    long timestamp = table.getLong(col, 0);
                    table.close();
                    return timestamp;
                } else {
                    table.close();
                    return 0;
                }
            } else {
                table.close();
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public final StationCursor queryStations() {
        TableView view = null;
        // Any exception, including NullPointerException when no transaction is set, yields a
        // cursor with a null view, whose hasNext returns false.
        try {
            Table table = null;
            if (readTransaction != null) {
                table = readTransaction.getTable("Stationer");
            } else {
                table = writeTransaction.getTable("Stationer");
            }

            // A query with no conditions selects every row of Stationer.
            view = table.where().findAll();
        } catch (Exception e) {
            e.printStackTrace();
            view = null;
        }

        return new StationCursor(view);
    }

    /**
     * This class, IndexedRowView, RootRowView, FilteredRowView, StationRowView, ParentRowView and
     * GroupRowView each hold just a view and a position starting at 0, with no accessors.
     */
    public final class PositionedView {
        public long position;
        public TableView view;

        public PositionedView(TableView view) {
            this.view = view;
            position = 0;
        }
    }

    public final class IndexedRowView {
        public long position;
        public TableView view;

        public IndexedRowView(TableView view) {
            this.view = view;
            position = 0;
        }
    }

    /**
     * Walk it with hasNext, get and next. get needs a non-null view and reads the named column as
     * a string at the current position.
     */
    public final class SearchRowView {
        public long position;
        public TableView view;

        public SearchRowView(TableView view) {
            this.view = view;
            position = 0;
        }

        public final boolean hasNext() {
            return view != null && position < view.size();
        }

        public final String get(String column) {
            return view.getString(view.getColumnIndex(column), position);
        }

        public final void next() {
            position++;
        }

        /**
         * Sets view to null, so hasNext is false afterwards and a second close does nothing.
         */
        public final void close() {
            if (view != null) {
                view.close();
            }
            view = null;
        }
    }

    public final class RootRowView {
        public long position;
        public TableView view;

        public RootRowView(TableView view) {
            this.view = view;
            position = 0;
        }
    }

    public final class FilteredRowView {
        public long position;
        public TableView view;

        public FilteredRowView(TableView view) {
            this.view = view;
            position = 0;
        }
    }

    public final class StationRowView {
        public long position;
        public TableView view;

        public StationRowView(TableView view) {
            this.view = view;
            position = 0;
        }
    }

    public final class ParentRowView {
        public long position;
        public TableView view;

        public ParentRowView(TableView view) {
            this.view = view;
            position = 0;
        }
    }

    public final class GroupRowView {
        public long position;
        public TableView view;

        public GroupRowView(TableView view) {
            this.view = view;
            position = 0;
        }
    }

    /**
     * Loop pattern: check hasNext, read the getters at position, then call moveNext. Each getter
     * looks up its column by name and reads the current row. Example: over three rows the
     * positions run 0, 1, 2, and moveNext from 2 sets 3 and returns false.
     */
    public final class StationCursor {
        public long position;
        public TableView view;

        public final String getName() {
            final long col = view.getColumnIndex("StationsNavn");
            return view.getString(col, this.position);
        }

        public final String getAddress() {
            final long col = view.getColumnIndex("Stationsadresse_Adresse");
            return view.getString(col, this.position);
        }

        public final String getCity() {
            final long col = view.getColumnIndex("Stationsadresse_By");
            return view.getString(col, this.position);
        }

        public final String getPostalCode() {
            final long col = view.getColumnIndex("Stationsadresse_Postnr");
            return view.getString(col, this.position);
        }

        /**
         * Latitude and longitude are read as doubles from two separate columns.
         */
        public final LatLng getLatLng() {
            final long colLatitude = view.getColumnIndex("GPSPosition_Latitude");
            final long colLongitude = view.getColumnIndex("GPSPosition_Longitude");
            final double latitude = view.getDouble(colLatitude, this.position);
            final double longitude = view.getDouble(colLongitude, this.position);

            return new LatLng(latitude, longitude);
        }

        /**
         * A null view, from a failed queryStations or after close, counts as empty.
         */
        public final boolean hasNext() {
            if (this.view == null) {
                return false;
            }
            return this.position < this.view.size();
        }

        /**
         * Advances first, then returns whether the new position is still inside the view. Unlike
         * hasNext it needs a non-null view.
         */
        public final boolean moveNext() {
            this.position++;
            return this.position < this.view.size();
        }

        public final long getRowId() {
            final long col = view.getColumnIndex("rowId");
            return view.getLong(col, this.position);
        }

        public final String get(String column) {
            return view.getString(view.getColumnIndex(column), this.position);
        }

        public final void close() {
            if (view != null) {
                view.close();
            }
            view = null;
        }

        public StationCursor(TableView view) {
            this.view = view;
            position = 0;
        }

    }

    /**
     * Has no advance method, so callers step through rows by incrementing the public position.
     * hasNext and close both need a non-null view, so a second close throws NullPointerException.
     */
    public final class DistrictCursor {
        public long position;
        public TableView view;

        public final long getRowId() {
            final long col = view.getColumnIndex("rowId");
            return view.getLong(col, this.position);
        }

        public final boolean hasNext() {
            return this.position < this.view.size();
        }

        public final void close() {
            view.close();
            view = null;
        }

        public DistrictCursor(TableView view) {
            this.view = view;
            position = 0;
        }

    }
}
