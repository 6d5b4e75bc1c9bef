// Stand-in for Google Play services (a device service, not served): connection result codes.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
