/*
 * Posts one image string with device info to a path the caller supplies and keeps the parsed
 * ImageUploadResponse in the public response handler. The image goes in as image number 0, and the
 * read timeout is longer than in the other requests. setResponseCode fails a 200 that left no
 * parsed body.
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

public class ImageUploadRequest extends BaseRequest {
    private static final String TAG = ImageUploadRequest.class.getName();

    /**
     * getPath returns this unchanged, in place of a fixed endpoint path.
     */
    private String url;
    private ImageUploadBody body;
    public JsonResponseHandler response;

    public ImageUploadRequest(final String url, DeviceData.DeviceInfo deviceInfo, String image, Callback callback) {
        super(callback);
        // The image string is stored as passed, so any encoding has to happen before this
        // constructor.
        this.body = new ImageUploadBody(deviceInfo, image);
        this.response = new JsonResponseHandler(ImageUploadResponse.class);
        this.url = url;
    }

    public final class ImageUploadBody {
        @SerializedName("DeviceInfo")
        public DeviceData.DeviceInfo deviceInfo;

        @SerializedName("Billed")
        public ImagePart image;

        /**
         * number is boxed and data is a string; Gson writes both under Billed as Nummer and Data.
         */
        public final class ImagePart {
            @SerializedName("Nummer")
            public Integer number;

            @SerializedName("Data")
            public String data;
        }

        public ImageUploadBody(final DeviceData.DeviceInfo deviceInfo, final String data) {
            this.deviceInfo = deviceInfo;
            this.image = new ImagePart();
            this.image.data = data;
            // Always 0 here, so each request carries a single image numbered 0.
            this.image.number = 0;
        }
    }

    /**
     * Resultat is boxed, so an absent field stays null; errorText holds FejlTekst when the server
     * sends it.
     */
    public class ImageUploadResponse {
        @SerializedName("Resultat")
        public Boolean result;

        @SerializedName("FejlTekst")
        public String errorText;
    }


    @Override
    public final int getErrorResId() {
        return super.getErrorResId();
    }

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
        return this.url;
    }

    @Override
    public final Map<String, String> getHeaders() {
        return AppUtils.getBaseHeaders();
    }

    @Override
    public final int getTimeout() {
        // 60 s read timeout, against 25 s in the other requests, and 5 s to connect.
        return 60 * 1000;
    }

    @Override
    public final int getConnectTimeout() {
        return 5 * 1000;
    }
}
