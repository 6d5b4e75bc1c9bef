/*
 * Sends the app version with device info to the GetForceUpdate endpoint and keeps the parsed
 * ForceUpdateResponse in the public response handler. setResponseCode turns a 200 without a parsed
 * body into a failure before BaseRequest dispatches the callback, so after onSuccess
 * response.result is non-null.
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

public class ForceUpdateRequest extends BaseRequest {
    private static final String TAG = ForceUpdateRequest.class.getName();

    private ForceUpdateBody body;
    /**
     * Public so callers can read response.result once the callback has run.
     */
    public JsonResponseHandler response;

    public ForceUpdateRequest(DeviceData.DeviceInfo deviceInfo, final String version, Callback callback) {
        super(callback);
        this.body = new ForceUpdateBody(deviceInfo, version);
        this.response = new JsonResponseHandler(ForceUpdateResponse.class);
    }

    public final class ForceUpdateBody {
        @SerializedName("DeviceInfo")
        public DeviceData.DeviceInfo deviceInfo;

        /**
         * Sent as given; no format is enforced here.
         */
        @SerializedName("Version")
        public String version;

        public ForceUpdateBody(final DeviceData.DeviceInfo deviceInfo, final String version) {
            this.deviceInfo = deviceInfo;
            this.version = version;

        }
    }

    /**
     * Result is a primitive boolean, so a body without it parses to false rather than null. The
     * null check in setResponseCode only catches a missing body, not a missing flag.
     */
    public class ForceUpdateResponse {
        @SerializedName("Result")
        public boolean result;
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
        return "/TipPolitiet/api/v2/GetForceUpdate";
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
