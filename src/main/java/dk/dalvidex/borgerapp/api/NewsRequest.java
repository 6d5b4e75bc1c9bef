/*
 * Fetches tweets for a district from the MobileBridge FetchNews endpoint, using the app headers
 * rather than the base headers. The response goes to a JsonFileCacheHandler built with the
 * NewsResponse class and the given file path. The status code is passed to BaseRequest unchanged.
 */
package dk.dalvidex.borgerapp.api;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import dk.dalvidex.borgerapp.utils.AppUtils;
import dk.dalvidex.network.JsonFileCacheHandler;
import dk.dalvidex.network.ResponseHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

public class NewsRequest extends BaseRequest {
    private static final String TAG = NewsRequest.class.getName();

    private NewsBody body;
    /**
     * Private and created with path, so this request exposes no parsed result itself.
     */
    private JsonFileCacheHandler store;

    public NewsRequest(DeviceData.DeviceInfo deviceInfo, final long districtId, final String path, Callback callback) {
        super(callback);
        this.body = new NewsBody(deviceInfo, districtId);
        this.store = new JsonFileCacheHandler(NewsResponse.class, path);
    }

    public final class NewsBody {
        /**
         * Has no SerializedName, so Gson writes this under deviceInfo, not DeviceInfo as the other
         * bodies do.
         */
        public DeviceData.DeviceInfo deviceInfo;

        @SerializedName("TweetDistrict")
        public long districtId;

        public NewsBody(final DeviceData.DeviceInfo deviceInfo, final long districtId) {
            this.deviceInfo = deviceInfo;
            this.districtId = districtId;
        }
    }

    /**
     * Nested Gson model. Each Tweet carries its text, its author and a date string, plus lists of
     * media URLs and hashtags that stay null when absent.
     */
    public class NewsResponse {
        @SerializedName("Tweets")
        public ArrayList<Tweet> tweets;

        public final class Tweet {
            @SerializedName("TweetId")
            public long tweetId;

            @SerializedName("CreatedDate")
            public String createdDate;

            @SerializedName("Text")
            public String text;

            @SerializedName("ScreenName")
            public String screenName;

            @SerializedName("ProfileImageUrl")
            public String profileImageUrl;

            @SerializedName("MediaList")
            public ArrayList<TweetMedia> mediaList;

            @SerializedName("HashtagList")
            public ArrayList<Hashtag> hashtags;

            public final class Hashtag {
                @SerializedName("Hashtag")
                public String tag;
            }

            public final class TweetMedia {
                @SerializedName("MediaUrl")
                public String url;
            }

        }
    }

    @Override
    public final int getErrorResId() {
        return super.getErrorResId();
    }

    /**
     * No body check, so any 200 reaches onSuccess.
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
        return this.store;
    }

    @Override
    public final String getMethod() {
        return "POST";
    }


    @Override
    public final String getPath() {
        return "/MobileBridge/TwitterNews/Api/v1/FetchNews";
    }

    @Override
    public final Map<String, String> getHeaders() {
        // Uses getAppHeaders, not getBaseHeaders as in the TipPolitiet requests.
        return AppUtils.getAppHeaders();
    }

    @Override
    public final int getTimeout() {
        return 25 * 1000;
    }

    @Override
    public final int getConnectTimeout() {
        // Connect timeout is 10 s here against 5 s elsewhere; the read timeout stays 25 s.
        return 10 * 1000;
    }
}
