/*
 * Posts a bike frame number with device info to the GetCykelEfterlysning endpoint. The
 * JsonResponseHandler returned by getResponseHandler holds the parsed BikeSearchResponse.
 * setResponseCode checks that result before BaseRequest fires the callback, and callers read
 * response.result for the found flag or the error description.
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

public class BikeSearchRequest extends BaseRequest {
    private static final String TAG = BikeSearchRequest.class.getName();

    private BikeSearchBody body;
    /**
     * Public so callers can read the parsed result after the callback; setResponseCode casts its
     * result to BikeSearchResponse.
     */
    public JsonResponseHandler response;

    public BikeSearchRequest(DeviceData.DeviceInfo deviceInfo, String bikeNumber, Callback callback) {
        super(callback);
        this.body = new BikeSearchBody(deviceInfo, bikeNumber);
        this.response = new JsonResponseHandler(BikeSearchResponse.class);
    }

    public final class BikeSearchBody {
        @SerializedName("DeviceInfo")
        public DeviceData.DeviceInfo deviceInfo;

        @SerializedName("Stelnummer")
        public String frameNumber;

        public BikeSearchBody(final DeviceData.DeviceInfo deviceInfo, final String bikeNumber) {
            this.deviceInfo = deviceInfo;
            this.frameNumber = bikeNumber;
        }
    }

    /**
     * The status sits one level down, under GetCykelEfterlysningStatusResponse, with the error and
     * the search result inside it.
     */
    public class BikeSearchResponse {
        @SerializedName("GetCykelEfterlysningStatusResponse")
        public BikeSearchStatus status;
    }

    public final class BikeSearchStatus {
        @SerializedName("Fejl")
        public ErrorInfo error;

        @SerializedName("CykelEfterlysningStatus")
        public SearchResultInfo searchResult;

    }

    public final class SearchResultInfo {
        @SerializedName("EfterlysningFundet")
        public boolean found;

    }

    public final class ErrorInfo {
        @SerializedName("FejlBeskrivelse")
        public String description;

    }

    @Override
    public final int getErrorResId() {
        return super.getErrorResId();
    }

    @Override
    public final void setResponseCode(final int code) {
        // Example: a 200 with result.status null sends -1, so BaseRequest stores -1 and calls
        // onFailure, and getErrorResId then returns the server error text. A 500 is passed on as
        // 500.
        BikeSearchResponse result = (BikeSearchResponse) response.result;
        // Delegating last leaves the status check and callback dispatch to BaseRequest. A 200
        // without the GetCykelEfterlysningStatusResponse object is passed on as a failure (-1).
        super.setResponseCode(code == 200 && (result == null || result.status == null) ? -1 : code);
    }

    @Override
    public final void writeBody(final OutputStream out) throws IOException {
        Gson gson = new Gson();
        // getBytes() without a charset uses the platform default, which is UTF-8 on Android.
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
        return "/TipPolitiet/api/v2/GetCykelEfterlysning";
    }

    @Override
    public final Map<String, String> getHeaders() {
        return AppUtils.getBaseHeaders();
    }

    @Override
    public final int getTimeout() {
        // Both timeouts are in milliseconds: 25 s to read, 5 s to connect.
        return 25 * 1000;
    }

    @Override
    public final int getConnectTimeout() {
        return 5 * 1000;
    }
}
