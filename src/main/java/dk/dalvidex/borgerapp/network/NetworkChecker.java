package dk.dalvidex.borgerapp.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import dk.dalvidex.borgerapp.api.ForceUpdateRequest;
import dk.dalvidex.borgerapp.utils.AppPrefs;
import dk.dalvidex.borgerapp.utils.AppUtils;
import dk.dalvidex.network.RequestQueueProvider;

public final class NetworkChecker {
    /**
     * Static, so the values are shared by every instance. AppStateCallback.onSuccess overwrites
     * forceUpdate.
     */
    public static boolean forceUpdate = false;
    public static String updateUrl = null;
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

    /**
     * Asks the server whether this app version (the manifest's versionName) must be updated.
     * AppStateCallback stores the answer in forceUpdate, or toasts the error.
     */
    public final void checkServerAvailability() {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ForceUpdateRequest request = new ForceUpdateRequest(AppUtils.buildClientInfo(context), version, new AppStateCallback(this));
        RequestQueueProvider.getQueue(context, AppPrefs.createApiClient(context)).enqueue(request);
    }
}
