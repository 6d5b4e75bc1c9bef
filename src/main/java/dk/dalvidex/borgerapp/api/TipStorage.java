/*
 * Persists one draft tip and its image in a TightDB file named tip.tdb in the app's cache
 * directory, across the tables Tip, Bicycle and Images, each using only row 0. The constructor
 * creates the schema; every other method opens its own SharedGroup, runs a single read or write
 * transaction and closes it, so no connection is held between calls. saveTip and loadTip map Tip
 * fields to columns by name, saveImage stores JPEG bytes that loadImageBytes and decodeScaledImage
 * read back, and clearStorage deletes the files.
 */
package dk.dalvidex.borgerapp.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tightdb.SharedGroup;
import com.tightdb.Table;
import com.tightdb.ColumnType;
import com.tightdb.ReadTransaction;
import com.tightdb.WriteTransaction;

import dk.dalvidex.borgerapp.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class TipStorage {

    private static final String TAG = TipStorage.class.getName();
    /**
     * Used only to locate the cache directory holding the database file.
     */
    private Context context;

    public TipStorage(Context context) {
        this.context = context;

        try {
            // Every method rebuilds this same path, and clearStorage deletes it plus its lock
            // file; changing the name means changing all of them.
            SharedGroup sg = new SharedGroup(new File(context.getCacheDir(), "tip.tdb").getAbsolutePath());
            WriteTransaction w = sg.beginWrite();

            // Check if tip table exists
            if (!w.hasTable("Tip")) {
                // Only the Tip table is tested, so all three tables are created together on first
                // run; the column names here must match the getColumnIndex lookups in the load and
                // save methods.
                Table table = w.getTable("Tip");
                table.addColumn(ColumnType.STRING, "tipType");
                table.addColumn(ColumnType.STRING, "district");
                table.addColumn(ColumnType.STRING, "message");
                table.addColumn(ColumnType.STRING, "name");
                table.addColumn(ColumnType.STRING, "email");
                table.addColumn(ColumnType.STRING, "phone");
                table.addColumn(ColumnType.BOOLEAN, "anonymous");
                table.addColumn(ColumnType.FLOAT, "locationLatitude");
                table.addColumn(ColumnType.FLOAT, "locationLongitude");
                table.addColumn(ColumnType.FLOAT, "incidentLatitude");
                table.addColumn(ColumnType.FLOAT, "incidentLongitude");

                // Create bicycle table
                table = w.getTable("Bicycle");
                table.addColumn(ColumnType.STRING, "type");
                table.addColumn(ColumnType.STRING, "serial");
                table.addColumn(ColumnType.STRING, "adr1");
                table.addColumn(ColumnType.STRING, "adr2");
                table.addColumn(ColumnType.STRING, "zip");
                table.addColumn(ColumnType.STRING, "city");
                table.addColumn(ColumnType.STRING, "land");
                table.addColumn(ColumnType.STRING, "data");

                // Create image table
                table = w.getTable("Images");
                table.addColumn(ColumnType.BINARY, "content");
            }

            w.commit();
            sg.close();
        } catch (Exception e) {
            clearStorage();
        }
    }

    /**
     * Decode saved image to Bitmap
     *
     * @return Decoded image
     */
    public final Bitmap decodeScaledImage(Bitmap.Config preferredConfig) {
        // Requires a stored image: loadImageBytes returns null when the Images table is empty, and
        // bytes.length is read directly.
        byte[] bytes = loadImageBytes();

        // Get the scaled image
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, so the sample size can be chosen
        // before any pixels are allocated.
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = preferredConfig;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // Calculate final bitmap size
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, 150, 150);
        options.inJustDecodeBounds = false;

        // Return final bitmap
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Load saved tip
     *
     * @return Tip object
     */
    public final Tip loadTip() {
        // Init empty Tip object
        Tip tip = new Tip();
        // Nested objects are built through their outer instances so the float reads below have
        // somewhere to go, and strings default to empty so callers see blanks rather than null
        // when nothing is saved; district is left null.
        tip.coordinates = tip.new Coordinates();
        tip.coordinates.incident = tip.coordinates.new Incident();
        tip.coordinates.location = tip.coordinates.new CurrentLocation();
        tip.data = "";
        tip.message = "";
        tip.zip = "";
        tip.country = "";
        tip.city = "";
        tip.address2 = "";
        tip.address1 = "";
        tip.phone = "";
        tip.email = "";
        tip.name = "";
        tip.serial = "";
        tip.type = "";
        tip.tipType = "";
        tip.imageCount = 0;
        // A fresh group per call means each load sees the last committed state.
        SharedGroup sg = new SharedGroup(new File(context.getCacheDir(), "tip.tdb").getAbsolutePath());
        ReadTransaction r = sg.beginRead();

        // Read database contents
        if (r.hasTable("Tip")) {

            if (r.hasTable("Tip")) {
                // Get Tip table
                Table table = r.getTable("Tip");

                // Read contents
                if (table.size() != 0) {
                    // Only row 0 is read, matching saveTip, which only writes row 0.
                    tip.tipType = table.getString(table.getColumnIndex("tipType"), 0);
                    tip.district = table.getString(table.getColumnIndex("district"), 0);
                    tip.name = table.getString(table.getColumnIndex("name"), 0);
                    tip.message = table.getString(table.getColumnIndex("message"), 0);
                    tip.email = table.getString(table.getColumnIndex("email"), 0);
                    tip.phone = table.getString(table.getColumnIndex("phone"), 0);
                    tip.anonymous = table.getBoolean(table.getColumnIndex("anonymous"), 0);
                    tip.coordinates.incident.latitude = table.getFloat(table.getColumnIndex("incidentLatitude"), 0);
                    tip.coordinates.incident.longitude = table.getFloat(table.getColumnIndex("incidentLongitude"), 0);
                    tip.coordinates.location.latitude = table.getFloat(table.getColumnIndex("locationLatitude"), 0);
                    tip.coordinates.location.longitude = table.getFloat(table.getColumnIndex("locationLongitude"), 0);
                    // Since saveImage keeps at most one row, this is 0 or 1.
                    tip.imageCount = (int) r.getTable("Images").size();
                }
            }

            // Bicycle fields load only if that table has a row; otherwise they keep their empty
            // defaults.
            if (r.hasTable("Bicycle")) {
                // Get Bicycle table
                Table table = r.getTable("Bicycle");
                if (table.size() != 0) {
                    // Load contents
                    tip.type = table.getString(table.getColumnIndex("type"), 0);
                    tip.serial = table.getString(table.getColumnIndex("serial"), 0);
                    tip.address1 = table.getString(table.getColumnIndex("adr1"), 0);
                    tip.address2 = table.getString(table.getColumnIndex("adr2"), 0);
                    tip.zip = table.getString(table.getColumnIndex("zip"), 0);
                    tip.city = table.getString(table.getColumnIndex("city"), 0);
                    tip.country = table.getString(table.getColumnIndex("land"), 0);
                    tip.data = table.getString(table.getColumnIndex("data"), 0);
                }
            }
        }

        // Close database
        r.close();
        sg.close();
        return tip;
    }

    /**
     * Save image as byte array in the database
     *
     * @param bitmap Image to save
     */
    public final void saveImage(Bitmap bitmap) {
        SharedGroup sg = new SharedGroup(new File(context.getCacheDir(), "tip.tdb").getAbsolutePath());
        WriteTransaction w = sg.beginWrite();
        Table images = w.getTable("Images");
        // Clearing first keeps at most one image; a null bitmap leaves the table empty, so
        // loadImageBytes returns null and loadTip reports 0 images.
        images.clear();
        if (bitmap != null) {
            // Add a row if the table is empty
            if (images.size() == 0) {
                images.addEmptyRow();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Stored as JPEG at quality 80, so each save is lossy and the image decoded later is
            // not pixel-identical to the bitmap passed in.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            byte[] bytes = out.toByteArray();

            // Save byte[] to db
            images.setBinaryByteArray(images.getColumnIndex("content"), 0, bytes);
        }
        w.commit();
        sg.close();
    }

    /**
     * Save specified tip
     *
     * @param tip Tip to be saved
     */
    public final void saveTip(Tip tip) {
        SharedGroup sg = new SharedGroup(new File(context.getCacheDir(), "tip.tdb").getAbsolutePath());
        WriteTransaction w = sg.beginWrite();
        // If the table is missing nothing is written, but the empty transaction still commits.
        if (w.hasTable("Tip")) {
            // Init table
            Table tipTable = w.getTable("Tip");

            // Add a row if the table is empty
            if (tipTable.size() == 0) {
                tipTable.addEmptyRow();
            }

            // Set values
            tipTable.setString(tipTable.getColumnIndex("tipType"), 0L, tip.tipType);            // Updating existing object using row index
            // A null district is skipped, so the previously stored value is kept instead.
            if (tip.district != null) {
                tipTable.setString(tipTable.getColumnIndex("district"), 0L, tip.district);
            }
            tipTable.setString(tipTable.getColumnIndex("message"), 0L, tip.message);
            tipTable.setString(tipTable.getColumnIndex("name"), 0L, tip.name);
            tipTable.setString(tipTable.getColumnIndex("email"), 0L, tip.email);
            tipTable.setString(tipTable.getColumnIndex("phone"), 0L, tip.phone);
            tipTable.setBoolean(tipTable.getColumnIndex("anonymous"), 0L, tip.anonymous);
            // Dereferences coordinates, incident and location, so a Tip must have all three built,
            // as loadTip does.
            tipTable.setFloat(tipTable.getColumnIndex("incidentLatitude"), 0, tip.coordinates.incident.latitude);
            tipTable.setFloat(tipTable.getColumnIndex("incidentLongitude"), 0, tip.coordinates.incident.longitude);
            tipTable.setFloat(tipTable.getColumnIndex("locationLatitude"), 0, tip.coordinates.location.latitude);
            tipTable.setFloat(tipTable.getColumnIndex("locationLongitude"), 0, tip.coordinates.location.longitude);


            // Init table
            Table bicycleTable = w.getTable("Bicycle");

            // Add a row if the table is empty
            if (bicycleTable.size() == 0) {
                bicycleTable.addEmptyRow();
            }

            // Set values
            bicycleTable.setString(bicycleTable.getColumnIndex("type"), 0L, tip.type);            // Updating existing object using row index
            // Same rule as district: null bicycle fields keep their stored values, while type
            // above is always written.
            if (tip.serial != null) {
                bicycleTable.setString(bicycleTable.getColumnIndex("serial"), 0L, tip.serial);
            }
            if (tip.address1 != null) {
                bicycleTable.setString(bicycleTable.getColumnIndex("adr1"), 0L, tip.address1);
            }
            if (tip.address2 != null) {
                bicycleTable.setString(bicycleTable.getColumnIndex("adr2"), 0L, tip.address2);
            }
            if (tip.zip != null) {
                bicycleTable.setString(bicycleTable.getColumnIndex("zip"), 0L, tip.zip);
            }
            if (tip.city != null) {
                bicycleTable.setString(bicycleTable.getColumnIndex("city"), 0L, tip.city);
            }
            if (tip.country != null) {
                bicycleTable.setString(bicycleTable.getColumnIndex("land"), 0L, tip.country);
            }
            if (tip.data != null) {
                bicycleTable.setString(bicycleTable.getColumnIndex("data"), 0L, tip.data);
            }
        }
        // Tip and Bicycle rows change in this one commit, so a reader sees both updates or
        // neither.
        w.commit();
        sg.close();
    }

    /**
     * Load stored image as byte array
     *
     * @return byte[] with image data, or null if there is none
     */
    public final byte[] loadImageBytes() {
        // Open db
        SharedGroup sg = new SharedGroup(new File(context.getCacheDir(), "tip.tdb").getAbsolutePath());
        ReadTransaction r = sg.beginRead();

        // Get image if available
        byte[] result = null;
        if (r.hasTable("Images")) {
            Table table = r.getTable("Images");
            if (table.size() > 0) {
                // Only the single row written by saveImage is read.
                result = table.getBinaryByteArray(table.getColumnIndex("content"), 0);
            }
        }
        r.close();
        sg.close();

        return result;
    }

    /**
     * Deletes the database files from the cache directory
     */
    public final void clearStorage() {
        // Only the constructor adds columns, so create a new TipStorage after clearing before
        // saving again.
        new File(context.getCacheDir(), "tip.tdb").delete();
        new File(context.getCacheDir(), "tip.tdb.lock").delete();
    }
}
