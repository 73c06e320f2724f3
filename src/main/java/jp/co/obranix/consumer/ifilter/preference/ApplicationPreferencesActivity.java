/*
 * Hosts the settings screen and, on first creation, places an ApplicationPreferenceFragment in the
 * settings container. In the NP edition only, once the user is authenticated and the
 * "monitoring_location" toggle is on without fine-location permission, onStart requests that
 * permission. The result comes back through onRequestPermissionsResult, which may restart the
 * resident service, show a retry dialog, open the exact-alarm screen, or show a toast, in that
 * order of priority. The retry dialog is stored in the fragment's alertDialog field, so the
 * fragment and this activity share that dialog.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import compat.PermissionRequester;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.ExactAlarmUnblockActivity;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;
import jp.co.obranix.consumer.ifilter.util.PermissionHelper;

import variant.BuildVariant;

public class ApplicationPreferencesActivity extends WrapPreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_layout);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and replacing it again would discard that state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, new ApplicationPreferenceFragment()).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Outside the NP edition the result is ignored entirely, and even super is not called.
        if (BuildVariant.isNpEdition()) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // An empty result array means the request was interrupted, so nothing is decided or
            // shown.
            if (grantResults.length >= 1) {
                boolean modeChanged = false;
                boolean permissionGrantedLocation = false;
                boolean permissionDeniedLocation = false;
                boolean permissionRequestRejectedLocation = false;
                boolean permissionRequestRejectedContacts = false;
                boolean permissionDeniedContacts = false;
                int permissionRequestRejectedCount = 0;
                int contactsErrorResId=R.string.permission_contacts_err;

                // The index i advances in step with permissions so grantResults[i] is the result
                // for the current permission; both arrays have the same length.
                int i= -1;
                for (String permission : permissions) {
                    i++;
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // Granting anything other than outgoing calls, call phone or contacts
                        // counts as a mode change; granting only contacts, for example, leaves
                        // modeChanged false.
                        if (!Manifest.permission.PROCESS_OUTGOING_CALLS.equals(permission) &&
                                !Manifest.permission.CALL_PHONE.equals(permission) &&
                                !Manifest.permission.READ_CONTACTS.equals(permission)) {
                            modeChanged = true;
                        }
                        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                            permissionGrantedLocation = true;
                        }
                    } else {
                        // When shouldShowRationale is true, the denial is counted for the retry
                        // dialog; otherwise it only sets a "denied" flag that later produces a
                        // toast.
                        if (PermissionRequester.shouldShowRationale(this, permission)) {
                            permissionRequestRejectedCount++;
                            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                                permissionRequestRejectedLocation = true;
                            } else {
                                if (Manifest.permission.READ_CONTACTS.equals(permission)) {
                                    permissionRequestRejectedContacts = true;
                                }
                            }
                        } else {
                            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                                permissionDeniedLocation = true;
                            } else {
                                if (Manifest.permission.READ_CONTACTS.equals(permission)) {
                                    permissionDeniedContacts = true;
                                }
                            }
                        }
                    }
                }

                if (modeChanged) {
                    ResidentService.startResidentService(this, 0);
                }
                // Any rejection that can be asked again takes priority: the dialog is shown and
                // the method returns before the exact-alarm check and denial toasts.
                if (permissionRequestRejectedCount > 0) {
                    int msg =-1;

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    // The location title wins whenever location was rejected; otherwise the
                    // contacts title is used, even when only some other permission was rejected.
                    if (permissionRequestRejectedLocation) {
                        alertBuilder.setTitle(R.string.permission_monitoring_err_title);
                    } else {
                        alertBuilder.setTitle(R.string.permission_contacts_err_title);
                    }
                    StringBuilder sb = new StringBuilder(256);
                    // At most one line is appended: both rejected gives the combined monitoring
                    // text, location alone gives the location text, contacts alone gives the
                    // contacts text, and any other case leaves the message empty.
                    if (permissionRequestRejectedLocation && permissionRequestRejectedContacts) {
                        sb.append(getString(R.string.permission_monitoring_err)).append('\n');
                    } else {
                        if (permissionRequestRejectedLocation) {
                            sb.append(getString(R.string.permission_location_err_monitoring)).append('\n');
                        } else {
                            if (permissionRequestRejectedContacts) {
                                sb.append(getString(R.string.permission_contacts_err)).append('\n');
                            }
                        }
                    }
                    // Drops the single trailing newline; an empty builder becomes an empty
                    // message.
                    alertBuilder.setMessage(sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");

                    alertBuilder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d("debugLog","onActivityResult: call requestPermissions 2");
                                    // Re-requests the same permission array with request code 1,
                                    // so the new result returns to this method and the flow
                                    // repeats.
                                    PermissionRequester.request(ApplicationPreferencesActivity.this, permissions, 1);
                                }
                            });
                    // Mirrors the dialog message for the cancel toast; for example, location and
                    // contacts both rejected gives permission_monitoring_err, and no location
                    // rejection gives the contacts text.
                    msg=permissionRequestRejectedLocation?
                                      (permissionRequestRejectedContacts?
                                               R.string.permission_monitoring_err:
                                               R.string.permission_location_err_monitoring)
                            :contactsErrorResId;

                    {
                        // A separate final copy is needed because msg is reassigned and the
                        // anonymous listener can capture only effectively final locals.
                        int finalMsg=msg;
                        alertBuilder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int which)
                                {
                                    NotificationHelper.showToastResAsync(finalMsg);
                                }
                            });
                    }

                    // Not cancelable, so the dialog closes only through OK (retry) or Cancel
                    // (toast).
                    alertBuilder.setCancelable(false);
                    alertBuilder.create();

                    // Dismisses any earlier dialog first so repeated results never leave two
                    // dialogs stacked. The dialog is kept in the shown fragment, which also
                    // dismisses it.
                    ApplicationPreferenceFragment settingsFragment = (ApplicationPreferenceFragment) getSupportFragmentManager().findFragmentById(R.id.settings);
                    if (settingsFragment.alertDialog != null) settingsFragment.alertDialog.dismiss();
                    settingsFragment.alertDialog = alertBuilder.show();

                    return;
                }

                // 正確なアラームが許可されていない場合は許可画面を表示する
                if (permissionGrantedLocation) {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                        startActivity(new Intent(this, ExactAlarmUnblockActivity.class));
                        // Returning here skips the denial toasts for this result.
                        return;
                    }
                }

                // These toasts cover denials without a rationale; the location message takes
                // precedence, and the combined text is used when contacts was denied too.
                if (permissionDeniedLocation) {
                    if (permissionDeniedContacts) {
                        NotificationHelper.showToastResAsync(R.string.permission_monitoring_err);
                    } else {
                        NotificationHelper.showToastResAsync(R.string.permission_location_err_monitoring);
                    }
                } else if (permissionDeniedContacts) {
                    NotificationHelper.showToastResAsync(R.string.permission_contacts_err);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Non-NP editions and unauthenticated users never get the location request.
        if (!BuildVariant.isNpEdition()) {
            return;
        }

        if (!AppUtil.isAuthenticated()) {
            return;
        }

        // 位置情報の取得許可を求める
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean locationMonitoring = sp.getBoolean("monitoring_location", false);
        // 位置情報トグルがonの場合のみパーミッション確認
        if (locationMonitoring && !PermissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Posting to a Handler defers the request until after onStart has returned and the
            // activity has finished starting.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Request code 1 matches the retry dialog's code; the result handler does not
                    // branch on it.
                    PermissionRequester.request(ApplicationPreferencesActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            });
        }
    }

}
