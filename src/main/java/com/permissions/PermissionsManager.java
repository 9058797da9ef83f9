/*
 * Forwards the result of a permission request to native code, one call per requested permission.
 */
package com.permissions;

import android.content.pm.PackageManager;

public class PermissionsManager {

    /**
     * Reports each requested permission, and whether it was granted, to the native side.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each permission is paired with the grant result at the same index; any value other than
        // PERMISSION_GRANTED is passed as false.
        for (int i = 0; i < permissions.length; i++) {
            handlePermissionResult(requestCode, permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }

    // Implemented in native code.
    native public static void handlePermissionResult(int requestCode, String permission, boolean granted);
}
