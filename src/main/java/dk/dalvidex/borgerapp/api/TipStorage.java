package dk.dalvidex.borgerapp.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tightdb.SharedGroup;
import com.tightdb.Table;
import com.tightdb.a_2;

import dk.dalvidex.borgerapp.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Keeps one pending tip in tip.tdb under the cache directory. Tip and Bicycle fields are written
 * to row 0 only, so each save overwrites the previous one.
 */
public class TipStorage {

    private static final String TAG = "dk.dalvidex.borgerapp.e.p";
    private Context context;

    public TipStorage(Context context) {
        super();
        this.context = context;

        // If anything here throws, both database files are deleted, so the next open starts from
        // an empty file.
        try {
            SharedGroup sg = new SharedGroup(new File(context.getCacheDir(), "tip.tdb").getAbsolutePath());
            com.tightdb.e w = sg.a();

            // Check if tip table exists
            if (!w.a("Tip")) {
                // The three tables are created together, and only when Tip is missing. If Tip
                // exists but another table is absent, it is not recreated here.
                Table table = w.b("Tip");
                // These column names must match the strings used in loadTip, saveTip and
                // loadImageBytes. They differ from the JSON keys in Tip, for example "adr1" and
                // "land".
                table.a(a_2.STRING, "tipType");
                table.a(a_2.STRING, "district");
                table.a(a_2.STRING, "message");
                table.a(a_2.STRING, "name");
                table.a(a_2.STRING, "email");
                table.a(a_2.STRING, "phone");
                table.a(a_2.BOOLEAN, "anonymous");
                table.a(a_2.FLOAT, "locationLatitude");
                table.a(a_2.FLOAT, "locationLongitude");
                table.a(a_2.FLOAT, "incidentLatitude");
                table.a(a_2.FLOAT, "incidentLongitude");

                // Create bicycle table
                table = w.b("Bicycle");
                table.a(a_2.STRING, "type");
                table.a(a_2.STRING, "serial");
                table.a(a_2.STRING, "adr1");
                table.a(a_2.STRING, "adr2");
                table.a(a_2.STRING, "zip");
                table.a(a_2.STRING, "city");
                table.a(a_2.STRING, "land");
                table.a(a_2.STRING, "data");

                // Create image table
                table = w.b("Images");
                table.a(a_2.BINARY, "content");
            }

            w.a();
            sg.close();
        } catch (Exception e) {
            new StringBuilder("Problem with tightdb database: ").append(e.getMessage());
            clearStorage();
        }
    }

    /**
     * Decode saved image to Bitmap
     *
     * @return Decoded image
     */
    public final Bitmap decodeScaledImage(Bitmap.Config preferredConfig) {
        // Requires a stored image. loadImageBytes returns null when none exists, and bytes.length
        // then throws NullPointerException.
        byte[] bytes = loadImageBytes();

        // Get the scaled image
        BitmapFactory.Options options = new BitmapFactory.Options();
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
        // Every string except district starts as "" and the nested coordinates are always
        // allocated. Callers can use the result without null checks even when nothing was stored.
        tip.coordinates = tip.new Coordinates();
        tip.coordinates.incident = tip.coordinates.new Incident();
        tip.coordinates.location = tip.coordinates.new Location2();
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
        SharedGroup sg = new SharedGroup(new File(context.getCacheDir(), "tip.tdb").getAbsolutePath());
        com.tightdb.d r = sg.b();

        // Read database contents
        if (r.a("Tip")) {

            if (r.a("Tip")) {
                // Get Tip table
                Table table = r.b("Tip");

                // Read contents
                if (table.a() != 0) {
                    tip.tipType = table.d(table.a("tipType"));
                    tip.district = table.d(table.a("district"));
                    tip.name = table.d(table.a("name"));
                    tip.message = table.d(table.a("message"));
                    tip.email = table.d(table.a("email"));
                    tip.phone = table.d(table.a("phone"));
                    tip.anonymous = table.b(table.a("anonymous"));
                    tip.coordinates.incident.latitude = table.c(table.a("incidentLatitude"));
                    tip.coordinates.incident.longitude = table.c(table.a("incidentLongitude"));
                    tip.coordinates.location.latitude = table.c(table.a("locationLatitude"));
                    tip.coordinates.location.longitude = table.c(table.a("locationLongitude"));
                    // Set only when the Tip table has a row. A stored image without a stored tip
                    // leaves imageCount at 0.
                    tip.imageCount = (int) r.b("Images").a();
                }
            }

            // Bicycle is only read when the Tip table exists, because this check sits inside the
            // Tip check.
            if (r.a("Bicycle")) {
                // Get Bicycle table
                Table table = r.b("Bicycle");
                if (table.a() != 0) {
                    // Load contents
                    tip.type = table.d(table.a("type"));
                    tip.serial = table.d(table.a("serial"));
                    tip.address1 = table.d(table.a("adr1"));
                    tip.address2 = table.d(table.a("adr2"));
                    tip.zip = table.d(table.a("zip"));
                    tip.city = table.d(table.a("city"));
                    tip.country = table.d(table.a("land"));
                    tip.data = table.d(table.a("data"));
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
        com.tightdb.e w = sg.a();
        Table images = w.b("Images");
        images.b();
        // A null bitmap writes nothing to the content column.
        if (bitmap != null) {
            // Add a row if the table is empty
            if (images.a() == 0) {
                images.c();
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Stored as JPEG at quality 80, so a loaded image is a lossy re-encoding of the
            // original.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            byte[] bytes = out.toByteArray();

            // Save byte[] to db
            images.a(images.a("content"), bytes);
        }
        w.a();
        sg.close();
    }

    /**
     * Save specified tip
     *
     * @param tip Tip to be saved
     */
    public final void saveTip(Tip tip) {
        SharedGroup sg = new SharedGroup(new File(context.getCacheDir(), "tip.tdb").getAbsolutePath());
        com.tightdb.e w = sg.a();
        // Nothing is saved when the Tip table is missing, including the bicycle fields.
        if (w.a("Tip")) {
            // Init table
            Table tipTable = w.b("Tip");

            // Add a row if the table is empty
            if (tipTable.a() == 0) {
                tipTable.c();
            }

            // Set values
            tipTable.a(tipTable.a("tipType"), 0L, tip.tipType);            // Updating existing object using row index
            // A null district, or a null bicycle field below, keeps whatever is already stored in
            // row 0.
            if (tip.district != null) {
                tipTable.a(tipTable.a("district"), 0L, tip.district);
            }
            tipTable.a(tipTable.a("message"), 0L, tip.message);
            tipTable.a(tipTable.a("name"), 0L, tip.name);
            tipTable.a(tipTable.a("email"), 0L, tip.email);
            tipTable.a(tipTable.a("phone"), 0L, tip.phone);
            tipTable.a(tipTable.a("anonymous"), 0L, tip.anonymous);
            // tip.coordinates and both nested objects must be non-null. A bare new Tip() throws
            // NullPointerException here; a Tip from loadTip does not.
            tipTable.a(tipTable.a("incidentLatitude"), tip.coordinates.incident.latitude);
            tipTable.a(tipTable.a("incidentLongitude"), tip.coordinates.incident.longitude);
            tipTable.a(tipTable.a("locationLatitude"), tip.coordinates.location.latitude);
            tipTable.a(tipTable.a("locationLongitude"), tip.coordinates.location.longitude);


            // Init table
            Table bicycleTable = w.b("Bicycle");

            // Add a row if the table is empty
            if (bicycleTable.a() == 0) {
                bicycleTable.c();
            }

            // Set values
            bicycleTable.a(bicycleTable.a("type"), 0L, tip.type);            // Updating existing object using row index
            if (tip.serial != null) {
                bicycleTable.a(bicycleTable.a("serial"), 0L, tip.serial);
            }
            if (tip.address1 != null) {
                bicycleTable.a(bicycleTable.a("adr1"), 0L, tip.address1);
            }
            if (tip.address2 != null) {
                bicycleTable.a(bicycleTable.a("adr2"), 0L, tip.address2);
            }
            if (tip.zip != null) {
                bicycleTable.a(bicycleTable.a("zip"), 0L, tip.zip);
            }
            if (tip.city != null) {
                bicycleTable.a(bicycleTable.a("city"), 0L, tip.city);
            }
            if (tip.country != null) {
                bicycleTable.a(bicycleTable.a("land"), 0L, tip.country);
            }
            if (tip.data != null) {
                bicycleTable.a(bicycleTable.a("data"), 0L, tip.data);
            }
        }
        w.a();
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
        com.tightdb.d r = sg.b();

        // Get image if available
        byte[] result = null;
        if (r.a("Images")) {
            Table table = r.b("Images");
            // Only the first row's content is returned. A missing table or an empty table gives
            // null.
            if (table.a() > 0) {
                result = table.e(table.a("content"));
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
        // Removes both the data file and its lock file. The next TipStorage constructor recreates
        // all three tables in a fresh file.
        new File(context.getCacheDir(), "tip.tdb").delete();
        new File(context.getCacheDir(), "tip.tdb.lock").delete();
    }
}
