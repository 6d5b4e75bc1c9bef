/*
 * Describes one HTTP call for a RequestExecutor: method, a path appended to the base URL, headers,
 * a body writer, timeouts and the handler for the response stream.
 */
package dk.dalvidex.network;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public interface Request {

    void setResponseCode(int responseCode);
    void writeBody(OutputStream output) throws IOException;
    ResponseHandler getResponseHandler();

    String getMethod();
    String getPath();
    Map<String, String> getHeaders();

    /**
     * Overall deadline in milliseconds, after which the running task is cancelled.
     */
    int getTimeout();
    int getConnectTimeout();
}
