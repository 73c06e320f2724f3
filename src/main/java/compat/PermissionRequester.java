package compat;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import jp.co.obranix.consumer.ifilter.util.PermissionHelper;

/**
 * Asks for runtime permissions; the answer comes to the activity's onRequestPermissionsResult
 * with the given request code.
 */
public final class PermissionRequester {
    private PermissionRequester() {}

    public static void request(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return PermissionHelper.checker.shouldShowRationale(activity, permission);
    }
}
