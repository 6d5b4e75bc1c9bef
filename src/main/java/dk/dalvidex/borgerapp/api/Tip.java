/*
 * Gson data model for a citizen tip, mapping the server's Danish JSON keys onto English field
 * names. TipStorage fills and persists these fields, keeping the second group, the bicycle
 * details, in its own table.
 */
package dk.dalvidex.borgerapp.api;

import com.google.gson.annotations.SerializedName;

public final class Tip {
    // Shared
    @SerializedName("TipType")
    public String tipType;
    @SerializedName("KredsNr")
    public String district;
    @SerializedName("Besked")
    public String message;
    @SerializedName("Navn")
    public String name;
    @SerializedName("Email")
    public String email;
    @SerializedName("Telefon")
    public String phone;
    @SerializedName("Anonym")
    public boolean anonymous;
    @SerializedName("GPSKoordinater")
    public Coordinates coordinates;
    @SerializedName("AntalBilleder")
    public int imageCount;

    // Bicycle specific
    @SerializedName("Stelnummer")
    public String serial;
    @SerializedName("Type")
    public String type;
    @SerializedName("Adresse1")
    public String address1;
    @SerializedName("Adresse2")
    public String address2;
    @SerializedName("Postnr")
    public String zip;
    @SerializedName("By")
    public String city;
    @SerializedName("Land")
    public String country;
    @SerializedName("Data")
    public String data;

    /**
     * These are non-static inner classes, so instances are created through an outer object, as in
     * tip.new Coordinates().
     */
    public final class Coordinates {
        @SerializedName("Hvor")
        public Incident incident;
        @SerializedName("Min")
        public CurrentLocation location;

        public final class CurrentLocation {
            @SerializedName("Latitude")
            public float latitude;
            @SerializedName("Longitude")
            public float longitude;
        }

        public final class Incident {
            @SerializedName("Latitude")
            public float latitude;
            @SerializedName("Longitude")
            public float longitude;
        }
    }


}
