// Stand-in for the device's AndroidHttpClient (a device library, not in android-all): hands on to Apache httpclient 4.5.
package android.net.http;

import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Like the device's client: the given User-Agent, 60 s socket timeout, redirects not followed.
 * httpclient's own TLS factory and connect-timeout exception clash with the old org.apache.http.conn
 * classes inside android-all, so https goes through the JDK's TLS sockets and the connect timeout
 * is left to the system.
 */
public final class AndroidHttpClient {
    private static final int SOCKET_TIMEOUT_MS = 60 * 1000;

    private final PoolingHttpClientConnectionManager connections;
    private final CloseableHttpClient client;

    private AndroidHttpClient(String userAgent) {
        connections = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new TlsSocketFactory())
                .build());
        client = HttpClientBuilder.create()
                .setConnectionManager(connections)
                .setUserAgent(userAgent)
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setSocketTimeout(SOCKET_TIMEOUT_MS).setRedirectsEnabled(false).build())
                .build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        // Requests run on any thread here, unlike the device class, whose request interceptor
        // throws a RuntimeException when the call is made on the main looper's thread.
        return client.execute(request, responseHandler);
    }

    /** Releases the connections; the client is unusable afterwards. */
    public void close() {
        connections.shutdown();
    }

    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        /** TLS over the connected socket; the JDK checks the certificate and that it names the host. */
        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.startHandshake();
            return tls;
        }
    }
}
