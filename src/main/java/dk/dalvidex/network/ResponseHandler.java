/*
 * Receives the response body stream once the connection yields one.
 */
package dk.dalvidex.network;

import java.io.InputStream;

public interface ResponseHandler {

    void consume(InputStream input);
}
