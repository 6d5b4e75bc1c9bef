/*
 * Sends the device's GPS position to GetGPS2Kreds and keeps the district number from the reply in
 * the public response handler. The position is narrowed from double to float before Gson writes
 * it. A 200 with no parsed body becomes a failure before the callback.
 */
package dk.dalvidex.borgerapp.api;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import dk.dalvidex.borgerapp.utils.AppUtils;
import dk.dalvidex.network.JsonResponseHandler;
import dk.dalvidex.network.ResponseHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class NearestDistrictRequest extends BaseRequest {
    private static final String TAG = NearestDistrictRequest.class.getName();

    private DistrictBody body;
    /**
     * Public so callers can read the district number from response.result after onSuccess.
     */
    public JsonResponseHandler response;

    public NearestDistrictRequest(DeviceData.DeviceInfo deviceInfo, Location location, Callback callback) {
        super(callback);
        this.body = new DistrictBody(deviceInfo, location);
        this.response = new JsonResponseHandler(DistrictResponse.class);
    }

    public final class DistrictBody {
        @SerializedName("DeviceInfo")
        public DeviceData.DeviceInfo deviceInfo;

        @SerializedName("GPSKoordinat")
        public GpsCoordinate gpsCoordinate;

        /**
         * Coordinates are floats, so Gson writes them with float precision.
         */
        public final class GpsCoordinate {
            @SerializedName("Latitude")
            public float latitude;

            @SerializedName("Longitude")
            public float longitude;

        }

        public DistrictBody(final DeviceData.DeviceInfo deviceInfo, final Location location) {
            this.deviceInfo = deviceInfo;
            this.gpsCoordinate = new GpsCoordinate();
            // The float cast keeps 24 bits of mantissa. At latitude 55 the step is 2^-18, about
            // 0.0000038 degrees or roughly 0.4 m. location must be non-null.
            this.gpsCoordinate.latitude = (float)location.getLatitude();
            this.gpsCoordinate.longitude = (float)location.getLongitude();
        }
    }

    public class DistrictResponse {
        /**
         * A primitive int, so a body without KredsNr parses to 0. AddressesRequest sends such a
         * number as a two-digit string, so 3 becomes "03".
         */
        @SerializedName("KredsNr")
        public int districtNumber;
    }


    @Override
    public final int getErrorResId() {
        return super.getErrorResId();
    }

    @Override
    public final void setResponseCode(final int code) {
        // The callback runs from this superclass call, so it comes last. A 200 without a body to
        // read is passed on as a failure (-1).
        super.setResponseCode(code == 200 && response.result == null ? -1 : code);
    }

    @Override
    public final void writeBody(final OutputStream out) throws IOException {
        Gson gson = new Gson();
        byte[] json = gson.toJson(body).getBytes();
        out.write(json);
    }

    @Override
    public final ResponseHandler getResponseHandler() {
        return this.response;
    }

    @Override
    public final String getMethod() {
        return "POST";
    }


    @Override
    public final String getPath() {
        return "/TipPolitiet/api/v2/GetGPS2Kreds";
    }

    @Override
    public final Map<String, String> getHeaders() {
        return AppUtils.getBaseHeaders();
    }

    @Override
    public final int getTimeout() {
        // Read timeout is 25 s and connect timeout 5 s, both in milliseconds.
        return 25 * 1000;
    }

    @Override
    public final int getConnectTimeout() {
        return 5 * 1000;
    }
}
