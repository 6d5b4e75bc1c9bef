/*
 * Runs requests against a configurable base URL and certificate resources, reporting each
 * completion or cancellation through Callback.onFinished.
 */
package dk.dalvidex.network;

public interface RequestExecutor {

    public interface Callback {

        void onFinished();
    }

    void cancel();
    void setCaResource(int resourceId);
    void execute(Request request);
    void setCallback(Callback callback);
    void setBaseUrl(String url);
    void setClientCertResource(int resourceId);
}
