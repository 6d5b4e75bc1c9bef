/*
 * Submits a Tip together with device info to the v3 CreateTipPolitiet endpoint as JSON. The parsed
 * CreateTipResponse, with its result flag and image URL, stays in the public response handler for
 * callers to read after the callback.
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

public class CreateTipRequest extends BaseRequest {
    private static final String TAG = CreateTipRequest.class.getName();

    private CreateTipBody body;
    public JsonResponseHandler response;

    public CreateTipRequest(DeviceData.DeviceInfo deviceInfo, final Tip tip, Callback callback) {
        super(callback);
        this.body = new CreateTipBody(deviceInfo, tip);
        this.response = new JsonResponseHandler(CreateTipResponse.class);
    }

    public final class CreateTipBody {
        @SerializedName("DeviceInfo")
        public DeviceData.DeviceInfo deviceInfo;

        /**
         * Gson writes this under the Tip key, using the Tip class's own field names and
         * annotations.
         */
        @SerializedName("Tip")
        public Tip tip;

        public CreateTipBody(final DeviceData.DeviceInfo deviceInfo, final Tip tip) {
            this.deviceInfo = deviceInfo;
            this.tip = tip;

        }

    }


    /**
     * Resultat is boxed, so an absent field stays null instead of reading as false.
     */
    public class CreateTipResponse {
        @SerializedName("Resultat")
        public Boolean result;

        @SerializedName("BilledUrl")
        public String billedUrl;
    }


    @Override
    public final int getErrorResId() {
        return super.getErrorResId();
    }

    /**
     * Only the handler's result object is checked, not its Resultat flag. A 200 whose body says
     * Resultat false still reaches onSuccess, so the caller has to read the flag.
     */
    @Override
    public final void setResponseCode(final int code) {
        // A 200 without a body to read is passed on as a failure (-1).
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
        return "/TipPolitiet/api/v3/CreateTipPolitiet";
    }

    @Override
    public final Map<String, String> getHeaders() {
        return AppUtils.getBaseHeaders();
    }

    /**
     * Timeouts are in milliseconds: 25 s to read, 5 s to connect.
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
