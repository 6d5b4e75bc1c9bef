/*
 * Holds one client setup: a name, a base URL and raw resource ids for a CA and a client
 * certificate, where 0 means none.
 */
package dk.dalvidex.network;

public final class ClientConfig {

    public String name;
    public String baseUrl;
    public int caResId;
    public int clientCertResId;

    public ClientConfig(String name, String baseUrl) {
        this.name = name;
        this.baseUrl = baseUrl;
        this.caResId = 0;
        this.clientCertResId = 0;
    }
}
