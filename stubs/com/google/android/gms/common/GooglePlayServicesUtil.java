// Stand-in for Google Play services (a device service, not served): this stand-in is the service, so it is available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // This always returns SUCCESS, while the real check can report missing or outdated
        // services.
        return ConnectionResult.SUCCESS;
    }

    /** A plain dialog naming the error code; there is no store to resolve it from, so requestCode is unused. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
