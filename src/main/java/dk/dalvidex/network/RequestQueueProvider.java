/*
 * Keeps one process-wide RequestQueue, created on the first call with that call's Context. Each
 * later call only reapplies the config's base URL and certificate ids to the shared executor.
 * Those settings then apply to every request started afterward, whoever enqueued it.
 */
package dk.dalvidex.network;

import android.content.Context;

public final class RequestQueueProvider {

    private static RequestQueue instance;

    public static RequestQueue getQueue(Context context, ClientConfig config) {
        if (instance != null) {
            return instance
                    .setBaseUrl(config.baseUrl)
                    .setCaResource(config.caResId)
                    .setClientCertResource(config.clientCertResId);
        }

        return instance =
                new RequestQueue(new HttpRequestExecutor(context))
                        .setBaseUrl(config.baseUrl)
                        .setCaResource(config.caResId)
                        .setClientCertResource(config.clientCertResId);

    }
}
