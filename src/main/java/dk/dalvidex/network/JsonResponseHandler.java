/*
 * Parses the response stream as UTF-8 JSON straight into the given class with Gson and leaves the
 * object in the public result field for the caller to cast.
 */
package dk.dalvidex.network;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class JsonResponseHandler implements ResponseHandler {

    public Object result;
    private Class<?> type;

    public JsonResponseHandler(Class<?> type) {
        this.type = type;
    }

    @Override
    public void consume(InputStream input) {

        try {
            // Cleared first so that a parse which throws leaves null rather than the previous
            // response's object.
            result = null;

            JsonReader reader = new JsonReader(new InputStreamReader(input, "UTF-8"));
            result = new Gson().fromJson(reader, type);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
