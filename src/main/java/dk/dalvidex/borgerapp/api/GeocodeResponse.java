/*
 * Gson model for a geocoding reply: results whose address components each carry a long name and a
 * list of types.
 */
package dk.dalvidex.borgerapp.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GeocodeResponse {
    @SerializedName("results")
    public List<GeocodeResult> results;

    public final class GeocodeResult {
        @SerializedName("address_components")
        private List<AddressComponent> addressComponents;


        // Returns the first non-empty long name of a component having the given type, or an empty string.
        public final String getLongNameByType(final String type) {
            String value = "";
            // Needs addressComponents and each scanned types list to be non-null. A match with an
            // empty long name does not stop the search; the next matching component is tried.
            for (AddressComponent c : this.addressComponents) {
                for (String s : c.types) {
                    if(s.equals(type)) {
                        value = c.longName;
                        break;
                    }
                }

                if(value.length() > 0) {
                    break;
                }
            }
            return value;
        }
    }

    public final class AddressComponent {
        @SerializedName("types")
        List<String> types;

        @SerializedName("long_name")
        public String longName;
    }
}
