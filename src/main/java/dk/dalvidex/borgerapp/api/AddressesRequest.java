package dk.dalvidex.borgerapp.api;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.tightdb.SharedGroup;

import dk.dalvidex.borgerapp.utils.AppUtils;
import dk.dalvidex.network.ResponseHandler;
import dk.dalvidex.network.TightDbImportHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class AddressesRequest extends BaseRequest {
    private static final String TAG = AddressesRequest.class.getName();

    private AddressesBody body;
    private TightDbImportHandler store;

    /**
     * The SharedGroup for path is opened here, when the request is built, and is reachable only
     * through the import handler; clearOnImport is passed on unchanged.
     */
    public AddressesRequest(DeviceData.DeviceInfo deviceInfo, int district, String path, final boolean clearOnImport, Callback callback) {
        super(callback);

        this.body = new AddressesBody(deviceInfo, district);
        this.store = new TightDbImportHandler(new SharedGroup(path), clearOnImport);
    }

    public final class AddressesBody {
        @SerializedName("DeviceInfo")
        public DeviceData.DeviceInfo deviceInfo;

        @SerializedName("KredsNr")
        public String districtNumber;

        public AddressesBody(final DeviceData.DeviceInfo deviceInfo, final int districtNumber) {
            this.deviceInfo = deviceInfo;
            // Zero-padded to at least two digits: 5 becomes "05", 12 stays "12", 123 stays "123".
            this.districtNumber = String.format("%02d", districtNumber);
        }
    }


    @Override
    public final int getErrorResId() {
        return super.getErrorResId();
    }

    @Override
    public final void setResponseCode(final int code) {
        // Unlike the JSON requests, nothing is read from a result before delegating. A 200 whose
        // import was rolled back is passed on as a failure (-1).
        super.setResponseCode(code == 200 && !store.succeeded ? -1 : code);
    }

    @Override
    public final void writeBody(final OutputStream out) throws IOException {
        Gson gson = new Gson();
        byte[] json = gson.toJson(body).getBytes();
        out.write(json);
    }

    @Override
    public final ResponseHandler getResponseHandler() {
        // The response goes to the TightDb import handler rather than a JsonResponseHandler.
        return this.store;
    }

    @Override
    public final String getMethod() {
        return "POST";
    }


    @Override
    public final String getPath() {
        return "/TipPolitiet/api/v2/GetAdresser";
    }

    @Override
    public final Map<String, String> getHeaders() {
        return AppUtils.getBaseHeaders();
    }

    @Override
    public final int getTimeout() {
        return 25 * 1000;
    }

    @Override
    public final int getConnectTimeout() {
        return 5 * 1000;
    }
}
