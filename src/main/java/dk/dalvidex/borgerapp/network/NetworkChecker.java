package dk.dalvidex.borgerapp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkChecker {
    /**
     * Static, so the values are shared by every instance. AppStateCallback.onSuccess overwrites
     * districtLoaded.
     */
    public static boolean districtLoaded = false;
    public static String districtName = null;
    public static boolean loading = false;
    public Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    /**
     * Checks if there currently is an active network connection
     *
     * @return Boolean indicating if there is an active network connection
     */
    public final boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as offline. A connection still being set up counts as online,
        // so a request can still fail.
        return info != null && info.isConnectedOrConnecting();
    }
}
