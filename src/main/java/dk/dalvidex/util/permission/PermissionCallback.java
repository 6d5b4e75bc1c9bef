/*
 * Single-method callback run when a requested permission is available.
 */
package dk.dalvidex.util.permission;

public interface PermissionCallback {

    public void onGranted();
}
