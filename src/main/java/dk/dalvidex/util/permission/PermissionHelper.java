package dk.dalvidex.util.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Asks for runtime permissions. When a dialog is shown, the answer arrives in the activity's
 * onRequestPermissionsResult with requestCode, and onGranted is not called from here.
 */
public class PermissionHelper {

    private static final String TAG = PermissionHelper.class.getName();

    private Context context;
    private Activity activity;
    private PermissionCallback callback;
    /**
     * Always replaced by the constructor argument.
     */
    private int requestCode = 123;

    public PermissionHelper(final Context aContext, final PermissionCallback aCallback, final int aRequestCode) {

        this.context = aContext;
        // The context must be an Activity, or the cast fails at construction.
        this.activity = (Activity)this.context;
        this.callback = aCallback;
        this.requestCode = aRequestCode;
    }

    /**
     * Is the android version marshmallow or newer
     *
     * @return boolean value
     */
    private static boolean isMarshmallowOrLater() {

        // Above LOLLIPOP_MR1 means API 23 or later. Older versions grant permissions at install,
        // so onGranted runs at once.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Request a new permission from the android device.
     *
     * @param permission android permission
     */
    public final void requestPermission(final String permission) {

        if (isMarshmallowOrLater()) {
            if (ContextCompat.checkSelfPermission(this.context, permission) == PackageManager.PERMISSION_GRANTED) {
                this.callback.onGranted();
            } else {
                this.activity.requestPermissions(new String[]{permission}, this.requestCode);
            }
        } else {
            this.callback.onGranted();
        }
    }

    /**
     * Requst new permissions from the android device.
     * This method will remove already granted permissions from the permission list
     *
     * @param permissions android permission
     */
    public final void requestPermissions(final String[] permissions) {

        if (isMarshmallowOrLater()) {
            int missingPermissionCount = 0;

            // The first pass only counts. When every permission is already held, onGranted runs
            // without any dialog.
            for (final String perm : permissions) {
                if (this.activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissionCount++;
                }
            }

            if (missingPermissionCount != 0) {
                //The request method only take string[] as parameter, so we need to convert
                final ArrayList<String> permissionsToBeRequested = new ArrayList<>(Arrays.asList(permissions));

                //remove already granted permissions
                for (int i = 0; i < permissions.length; i++) {
                    if (this.activity.checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED) {
                        permissionsToBeRequested.remove(permissions[i]);
                    }
                }

                // Only missing permissions are asked for: asking for three with one already held
                // sends two.
                this.activity.requestPermissions(permissionsToBeRequested.toArray(new String[permissionsToBeRequested.size()]), this.requestCode);
            } else {
                this.callback.onGranted();
            }
        } else {
            this.callback.onGranted();
        }

    }
}
