/*
 * Posts a registration number and a frame number to the v3 GetBilEfterlysning endpoint and keeps
 * the parsed CarSearchResponse in the public response handler. Unlike the bike search, the vehicle
 * details, the error and the status object sit at the top level of the response. setResponseCode
 * adds no check of its own, so callers inspect response.result after the callback.
 */
package dk.dalvidex.borgerapp.api;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import dk.dalvidex.borgerapp.utils.AppUtils;
import dk.dalvidex.network.JsonResponseHandler;
import dk.dalvidex.network.ResponseHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class CarSearchRequest extends BaseRequest {
    private static final String TAG = CarSearchRequest.class.getName();

    private CarSearchBody body;
    /**
     * Public so callers can read response.result, which may be null even after onSuccess because
     * setResponseCode does not check it.
     */
    public JsonResponseHandler response;

    /**
     * registrationNumber is sent as the registration number ("Registreringsnummer") and frameNumber as
     * "Stelnummer".
     */
    public CarSearchRequest(DeviceData.DeviceInfo deviceInfo, final String registrationNumber, final String frameNumber, Callback callback) {
        super(callback);
        this.body = new CarSearchBody(deviceInfo, registrationNumber, frameNumber);
        this.response = new JsonResponseHandler(CarSearchResponse.class);
    }

    public final class CarSearchBody {
        @SerializedName("DeviceInfo")
        public DeviceData.DeviceInfo deviceInfo;

        @SerializedName("Registreringsnummer")
        public String registrationNumber;

        @SerializedName("Stelnummer")
        public String frameNumber;

        /**
         * Either number may be null; Gson leaves null fields out of the JSON by default.
         */
        public CarSearchBody(final DeviceData.DeviceInfo deviceInfo, final String registrationNumber, final String frameNumber) {
            this.deviceInfo = deviceInfo;
            this.registrationNumber = registrationNumber;
            this.frameNumber = frameNumber;
        }
    }

    public class CarSearchResponse {
        @SerializedName("BilEfterlysningStatus")
        public CarSearchResult status;

        @SerializedName("Fejl")
        public CarSearchError error;

        @SerializedName("ResponseStatus")
        public ResponseStatusInfo responseStatus;

        /**
         * Has no fields, so whatever the server sends under ResponseStatus is dropped when Gson
         * parses it; only whether the object is present is kept.
         */
        public final class ResponseStatusInfo {

        }

        /**
         * Filled from Fejl. errorId is a primitive, so it reads 0 when FejlId is missing.
         */
        public final class CarSearchError {
            @SerializedName("FejlId")
            public int errorId;

            @SerializedName("FejlBeskrivelse")
            public String errorDescription;
        }

        /**
         * Every detail except found is a string, the year included. A missing EfterlysningFundet
         * leaves found false.
         */
        public final class CarSearchResult {
            @SerializedName("Registreringsnummer")
            public String registrationNumber;

            @SerializedName("Stelnummer")
            public String frameNumber;

            @SerializedName("Fabrikat")
            public String make;

            @SerializedName("Model")
            public String model;

            @SerializedName("Aargang")
            public String year;

            @SerializedName("Farve")
            public String color;

            @SerializedName("EfterlysningFundet")
            public boolean found;
        }
    }

    @Override
    public final int getErrorResId() {
        return super.getErrorResId();
    }

    /**
     * The code goes to BaseRequest unchanged, so a 200 reaches onSuccess even when no body was
     * parsed.
     */
    @Override
    public final void setResponseCode(final int code) {
        super.setResponseCode(code);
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
        return "/TipPolitiet/api/v3/GetBilEfterlysning";
    }

    @Override
    public final Map<String, String> getHeaders() {
        return AppUtils.getBaseHeaders();
    }

    /**
     * Read timeout is 25 s and connect timeout 5 s, both in milliseconds.
     */
    @Override
    public final int getTimeout() {
        return 25 * 1000;
    }

    @Override
    public final int getConnectTimeout() {
        return 5 * 1000;
    }
}
