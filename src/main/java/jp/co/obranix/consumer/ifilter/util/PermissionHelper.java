package jp.co.obranix.consumer.ifilter.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import app.device.AppState;
import jp.co.obranix.business.ifilter.gpr.R;

/**
 * Runtime permissions of the app: grant checks on AppState.appContext, the permissions the first
 * settings ask for (phone and call handling, notifications from API 33, location once
 * authenticated or when asked for), and the app settings screen for those no longer asked in a
 * dialog.
 */
public abstract class PermissionHelper {

    /** Wraps the system's rationale answer: true while a denied permission may still be asked. */
    public static final class Checker {
        public boolean shouldShowRationale(Activity activity, String permission) {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
    }

    public static final Checker checker = new Checker();

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(AppState.appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static List<String> requiredPermissions(boolean withLocation) {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        permissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (withLocation || AppUtil.isAuthenticated()) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return permissions;
    }

    /**
     * The required permissions not granted yet, or null when none is missing.
     */
    public static String[] getMissingPermissions(boolean withLocation) {
        List<String> missing = new ArrayList<>();
        for (String permission : requiredPermissions(withLocation)) {
            if (!hasPermission(permission)) {
                missing.add(permission);
            }
        }
        return missing.isEmpty() ? null : missing.toArray(new String[0]);
    }

    /**
     * The overlay permission first, then each required permission, true where granted.
     */
    public static boolean[] getOverlayPermissionStates(boolean withLocation) {
        List<String> permissions = requiredPermissions(withLocation);
        boolean[] states = new boolean[permissions.size() + 1];
        states[0] = Settings.canDrawOverlays(AppState.appContext);
        for (int i = 0; i < permissions.size(); i++) {
            states[i + 1] = hasPermission(permissions.get(i));
        }
        return states;
    }

    /**
     * The first settings' description of the given permissions (phone, location), as HTML text.
     */
    public static CharSequence getRequestMessage(Context context, String[] permissions) {
        String message = context.getString(R.string.permission_description_common);
        for (String permission : permissions) {
            if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                message += context.getString(R.string.permission_description_phone);
            } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                message += context.getString(R.string.permission_description_other);
            }
        }
        return Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Forgets the revoked-permission records StateReporter keeps (app_disabled_1 to 3).
     */
    public static void resetDeniedState(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .remove("app_disabled_1").remove("app_disabled_2").remove("app_disabled_3").apply();
    }

    public static void openAppSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
