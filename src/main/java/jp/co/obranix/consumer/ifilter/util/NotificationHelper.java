/*
 * Builds and posts the app's notifications and toasts through the shared AppState.appContext. Each
 * show method fills a NotificationParams with a fixed id, priority, visibility and channel, then
 * hands it to postNotification, which builds a NotificationCompat notification and posts it,
 * replacing any earlier one with the same id; the cancel methods remove those ids. The
 * licence-status and monitoring notifications both use id 1000, so they replace each other.
 * Delayed work and toasts go through a main-looper Handler, so they run on the UI thread, and
 * createNotificationChannels registers channels under the ids the params use.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import app.device.AppState;
import app.device.DeviceSettings;
import app.device.SettingsStore;
import calls.EndCallActivity;
import variant.BuildVariant;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.ExactAlarmUnblockActivity;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.ars3client.ServerClock;
import jp.co.obranix.consumer.ifilter.blocker.ForceAddDeviceAdminActivity;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import platform.NotificationChannelFactory;

/**
 * Helper class to create Notification
 */
public abstract class NotificationHelper {

    /**
     * Resolves the string at call time and shows it through showTimedMessage with no extra delay.
     */
    public static void showToastRes(int resId) {
        showTimedMessage(AppState.appContext.getString(resId), 0);
    }

    public static void showToast(CharSequence message) {
        showTimedMessage(message, 0);
    }

    /**
     * Shows {@code message} in a notification after {@code timeoutMillis} plus half a second and cancels it
     * five seconds later. Below API 29 a Toast is shown instead.
     * @param message       Text shown in the notification
     * @param timeoutMillis Milliseconds to wait before posting the notification
     */
    public static void showTimedMessage(final CharSequence message, int timeoutMillis) {
        // On API 29 and above the text goes into a custom-layout notification with id 1005 instead
        // of a Toast. Below that, the toast shows at once and timeoutMillis is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final NotificationParams params = new NotificationParams();
            params.text = message;
            params.notificationId = 1005;
            params.onlyAlertOnce = true;
            params.priority = Notification.PRIORITY_HIGH;
            params.visibility = NotificationCompat.VISIBILITY_PUBLIC;
            params.channelId = "channel_important_notices";
            params.useCustomLayout = true;
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    buildNotification(params);
                }
            }, timeoutMillis + 500);
            // Both delays count from this call, so with timeoutMillis 0 the notice appears at 500
            // ms and is cancelled at 5500 ms. The cancel removes whatever holds id 1005 at that
            // moment, including a notice from showImportantNotification.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelImportantNotice();
                }
            }, timeoutMillis + 5500);
        } else {
            showToastAsync(message);
        }
    }

    /**
     * Package-level entry used for delayed posts; it forwards to postNotification and returns the
     * notification that method built.
     */
    static Notification buildNotification(NotificationParams params) {
        return postNotification(params);
    }

    /**
     * Launch the auto block page for the given category
     * @param category Category number
     */
    public static void startAutoBlockPage(int category) {
        Context context = AppState.appContext;
        // Returns silently when the application context is not yet set, so no page opens.
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, BrowserActivity.class);
        intent.setAction("ACTION_INTENT.AUTO_BLOCK_PAGE");
        intent.putExtra("INTENT_DATA_CATEGORY_NO", category);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a non-activity
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showEndCallNotification(CharSequence title, CharSequence message) {
        NotificationParams params = new NotificationParams();
        params.title = title;
        params.text = message;
        params.notificationId = 1006;
        params.priority = Notification.PRIORITY_HIGH;
        params.channelId = "channel_important_notices";
        Intent intent = new Intent(AppState.appContext, EndCallActivity.class);
        // One immutable PendingIntent serves as both tap target and full-screen intent. Because
        // the priority is PRIORITY_HIGH, postNotification marks the full-screen intent as high
        // priority.
        params.fullScreenIntent = params.contentIntent = PendingIntent.getActivity(AppState.appContext, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);
        // The expanded text is the message followed by the app-named detail string, while the
        // collapsed line shows only the message.
        params.style = new NotificationCompat.BigTextStyle().bigText(
                message + AppUtil.getStringWithAppName(R.string.end_call_detail));
        postNotification(params);
    }

    public static void showCallRedirectionNotification() {
        NotificationParams params = new NotificationParams();
        params.title = AppState.appContext.getString(R.string.call_redirection_title);
        params.text = AppUtil.getStringWithAppName(R.string.call_redirection_message);
        params.notificationId = 1008;
        params.priority = Notification.PRIORITY_HIGH;
        params.channelId = "channel_important_notices";
        params.style = new NotificationCompat.BigTextStyle().bigText(params.text);
        postNotification(params);
    }

    /**
     * Each cancel method removes only its own fixed id, so these ids must stay in step with the
     * ones the show methods post.
     */
    public static void cancelCallRedirection() {
        NotificationManager manager = (NotificationManager) AppState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1008);
    }

    public static void cancelDeviceAdmin() {
        NotificationManager manager = (NotificationManager) AppState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1010);
    }

    /**
     * Private because it is called only from buildLicenseStatusNotification, which clears id 1001
     * before posting id 1000.
     */
    private static void cancelLicenseNotification() {
        NotificationManager manager = (NotificationManager) AppState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1001);
    }

    public static void cancelLocationAlarm() {
        NotificationManager manager = (NotificationManager) AppState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1009);
    }

    public static void cancelImportantNotice() {
        NotificationManager manager = (NotificationManager) AppState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1005);
    }

    /**
     * Create notification channels
     */
    public static void createNotificationChannels(Context context) {

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // When BuildVariant.isOreoOrLater() returns true, only channel_important_notices is
        // registered, labelled with the channel_notices string. Otherwise three or four channels
        // are registered, each with its own label. Registering an id that already exists does not
        // create a duplicate channel.
        if (BuildVariant.isOreoOrLater()) {
            NotificationChannelSupport.prepare();
            NotificationChannel channel = NotificationChannelFactory.create(
                    "channel_important_notices",
                    context.getString(R.string.channel_notices),
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        } else {
            {
                NotificationChannelSupport.prepare();
                NotificationChannel channel = NotificationChannelFactory.create(
                        "channel_in_use",
                        context.getString(R.string.channel_in_use),
                        NotificationManager.IMPORTANCE_MIN);
                manager.createNotificationChannel(channel);
            }

            // Licensed builds are the only ones that post monitoring params, so channel_monitoring
            // is registered in this branch only for them.
            if (BuildVariant.isLicensedBuild()) {
                {
                    NotificationChannelSupport.prepare();
                    NotificationChannel channel = NotificationChannelFactory.create(
                            "channel_monitoring",
                            context.getString(R.string.channel_monitoring),
                            NotificationManager.IMPORTANCE_LOW);
                    manager.createNotificationChannel(channel);
                }
            }
            {
                NotificationChannelSupport.prepare();
                NotificationChannel channel = NotificationChannelFactory.create(
                        "channel_notices",
                        context.getString(R.string.channel_notices),
                        NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
            }

            {
                NotificationChannelSupport.prepare();
                NotificationChannel channel = NotificationChannelFactory.create(
                        "channel_important_notices",
                        context.getString(R.string.channel_important_notices),
                        NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
        }
    }

    public static void showDeviceAdminNotification() {
        NotificationParams params = new NotificationParams();
        params.title = AppState.appContext.getString(R.string.device_Admin_title);
        params.text = AppState.appContext.getString(R.string.device_Admin_message);
        params.notificationId = 1010;
        params.channelId = "channel_important_notices";
        Intent intent = new Intent(AppState.appContext, ForceAddDeviceAdminActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // CLEAR_TOP reuses an existing ForceAddDeviceAdminActivity by clearing activities above
        // it, and NO_ANIMATION skips the transition. The intent is both the tap target and the
        // full-screen target.
        params.fullScreenIntent = params.contentIntent = PendingIntent.getActivity(AppState.appContext, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);
        params.priority = Notification.PRIORITY_HIGH;
        params.visibility = NotificationCompat.VISIBILITY_PUBLIC;
        postNotification(params);
    }

    public static CharSequence getLicenseMessage() {
        // Starts from the invalid-licence text and picks another by AUTH_STATUS: 0 gives the
        // expired text only when the licence is active, 2 the valid text, 4 the hdid error, and 5
        // keeps the invalid text. Any other value, such as 1 or 3, gives the network error.
        int message = R.string.auth_invalid_license_message;
        int authStatus = SettingsStore.commonStore.getInt("AUTH_STATUS");
        switch (authStatus) {
            case 0:
                if (BuildVariant.isLicenseActive()) {
                    message = R.string.auth_expired_license_message;
                }
                break;
            case 2:
                message = R.string.auth_valid_license_message;
                break;
            case 4:
                message = R.string.auth_hdid_error_message;
                break;
            case 5:
                break;
            default:
                message = R.string.network_error;
                break;
        }
        return AppState.appContext.getText(message);
    }

    public static int getLicenseNotificationId() {
        // Matches the id that buildLicenseStatusNotification and buildMonitoringParams post under.
        return 1000;
    }

    public static void showLicenseNotification() {
        // Does nothing in licensed builds, and otherwise only after a non-empty ARID has been
        // stored. The text comes from getLicenseMessage and is posted as id 1001 on the default
        // channel.
        if (BuildVariant.isLicensedBuild()) {
            return;
        }

        app.device.CommonSettings mStore = SettingsStore.commonStore;
        String arid = mStore.getString("ARID");
        if (arid.length() > 0) {
            NotificationParams params = new NotificationParams();
            params.title = AppState.appContext.getText(R.string.application_name);
            params.text = getLicenseMessage();
            params.notificationId = 1001;
            params.priority = Notification.PRIORITY_HIGH;
            params.visibility = NotificationCompat.VISIBILITY_PUBLIC;
            postNotification(params);
        }
    }

    /**
     * After boot, shows the licence status notification (id 1000) until the resident service
     * takes it over.
     */
    public static void notifyBootCompleted() {
        // The returned Notification is discarded; only the post made inside the call matters here.
        buildLicenseStatusNotification();
    }

    public static Notification buildLicenseStatusNotification() {
        // The defaults give a minimum-priority, secret notice with the enable text and no browser
        // action. They change only when the licence is active and dueDays is not negative.
        boolean enableBrowserAction = false;
        int priority = Notification.PRIORITY_MIN;
        int visibility = NotificationCompat.VISIBILITY_SECRET;
        PendingIntent contentIntent = null;

        CharSequence message = AppState.appContext.getText(R.string.license_notify_enable);

        int dueDays = AppUtil.getDaysUntilExpiry(ServerClock.getCurrentTime());

        if (BuildVariant.isLicenseActive() && dueDays >= 0) {
            if (BuildVariant.isPremiumEdition()) {
                // The premium order matters. The last week always shows the countdown; after that,
                // an active temporary unblock (AppState.status not 0) shows the unblock text; only
                // then do 8 to 60 days show the countdown. For example, 20 days with status 1
                // shows the unblock text with no browser action, yet still gets high priority
                // below.
                if (dueDays <= 7) {
                    enableBrowserAction = true;
                    if (dueDays == 0) {
                        message = AppState.appContext.getText(R.string.license_notify_enddate);
                    } else {
                        message = AppState.appContext.getString(R.string.license_notify, dueDays);
                    }
                } else if (AppState.status != 0) {
                    enableBrowserAction = false;
                    message = AppState.appContext.getText(R.string.license_notify_temp_unblock);
                } else if (dueDays <= 60) {
                    enableBrowserAction = true;
                    message = AppState.appContext.getString(R.string.license_notify, dueDays);
                }
            } else {
                // In other editions, 0 days shows the end-date text, 1 to 60 days a countdown, and
                // more than 60 days the default enable text.
                if (dueDays == 0) {
                    enableBrowserAction = true;
                    message = AppState.appContext.getText(R.string.license_notify_enddate);
                } else if (dueDays <= 60) {
                    enableBrowserAction = true;
                    message = AppState.appContext.getString(R.string.license_notify, dueDays);
                }
            }

            // Under 31 days remaining the notification is raised to high priority and public
            // visibility.
            if (dueDays < 31) {
                // For example, 45 days on premium with status 0 shows the countdown but stays
                // minimum priority and secret.
                visibility = NotificationCompat.VISIBILITY_PUBLIC;
                priority = Notification.PRIORITY_HIGH;
            }
        }

        if (enableBrowserAction) {
            Intent launcher = new Intent(AppState.appContext, BrowserActivity.class);
            launcher.setAction("ACTION_INTENT.LICENSE");
            contentIntent = PendingIntent.getActivity(AppState.appContext, 0,
                    launcher, PendingIntent.FLAG_IMMUTABLE);
        }

        // Clears the separate id-1001 licence notice so the licence text is not shown twice.
        cancelLicenseNotification();

        NotificationParams monitoringParams = buildMonitoringParams();
        // In licensed builds with any monitoring active, the monitoring notice takes id 1000 and
        // the licence text computed above is not shown.
        if (BuildVariant.isLicensedBuild() && monitoringParams != null) {
            return postNotification(monitoringParams);
        } else {
            final NotificationParams params = new NotificationParams();
            params.title = AppState.appContext.getText(R.string.application_name);
            params.text = message;
            params.notificationId = 1000;
            params.priority = priority;
            params.visibility = visibility;
            // When no browser action was chosen this stays null, and postNotification substitutes
            // the default launcher intent.
            params.contentIntent = contentIntent;
            params.autoCancel = true;
            params.color = NotificationParams.IMPORTANT_COLOR;
            params.channelId = "channel_in_use";

            if (BuildVariant.isPremiumEdition()) {
                Intent unblockIntent = new Intent(AppState.appContext, TemporaryUnblockActivity.class);
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this activity and
                // request code, so the action always carries a fresh one. The label resource
                // depends on whether AppState.status is 0.
                PendingIntent action = PendingIntent.getActivity(AppState.appContext, 0,
                        unblockIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                int actionStringRes = AppState.status == 0 ?
                        R.string.temporary_unblock_title : R.string.temporary_unblock_end_title;
                params.action = new NotificationCompat.Action(0, AppState.appContext.getText(actionStringRes), action);
            }
            return postNotification(params);
        }
    }

    public static void showLocationAlarm() {
        NotificationParams params = new NotificationParams();
        params.title = AppState.appContext.getString(R.string.location_alarm_title);
        params.text = AppState.appContext.getString(R.string.location_alarm_message);
        params.notificationId = 1009;
        params.priority = Notification.PRIORITY_HIGH;
        params.visibility = NotificationCompat.VISIBILITY_PUBLIC;
        params.channelId = "channel_important_notices";
        Intent intent = new Intent(AppState.appContext, ExactAlarmUnblockActivity.class);

        // Only licensed builds get the expanded big-text style; other builds show just the
        // collapsed line.
        if (BuildVariant.isLicensedBuild()) {
            params.style = new NotificationCompat.BigTextStyle().bigText(params.text);
        }

        params.fullScreenIntent = params.contentIntent = PendingIntent.getActivity(AppState.appContext, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);
        postNotification(params);
    }

    private static NotificationParams buildMonitoringParams() {
        // Returns params only when the user is authenticated and at least one of web, phone or
        // location monitoring is active; otherwise it returns null.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
        AlarmManager alarmManager = (AlarmManager) AppState.appContext.getSystemService(Context.ALARM_SERVICE);
        boolean monitoringWeb = pref.getBoolean("monitoring_web", false);
        // Phone monitoring counts only when READ_PHONE_STATE is granted. Location counts only
        // where exact alarms may be scheduled, which needs no check before API 31.
        boolean monitoringTel = pref.getBoolean("monitoring_tel", false)
                && PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE);
        boolean monitoringLocation = AppUtil.isLocationMonitoringEnabled() &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || alarmManager.canScheduleExactAlarms());
        boolean isAuthenticated = AppUtil.isAuthenticated();
        if (isAuthenticated && (monitoringWeb || monitoringTel || monitoringLocation)) {

            StringBuilder sb = new StringBuilder();
            String separator = AppState.appContext.getString(R.string.monitoring_separator);

            if (monitoringWeb) {
                sb.append(AppState.appContext.getString(R.string.monitoring_web_title));
            }
            if (monitoringTel) {
                // A separator is added only after an earlier title. For example, with web off and
                // phone and location on, the text is the phone title, the separator, the location
                // title, then the monitoring suffix.
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(AppState.appContext.getString(R.string.monitoring_tel_title));
            }
            if (monitoringLocation) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(AppState.appContext.getString(R.string.monitoring_location_title));
            }

            sb.append(AppState.appContext.getString(R.string.notification_monitoring));

            final NotificationParams params = new NotificationParams();
            params.title = AppState.appContext.getText(R.string.notification_monitoring_title);
            params.text = sb;
            params.notificationId = 1000;
            params.visibility = NotificationCompat.VISIBILITY_PUBLIC;
            params.autoCancel = true;
            params.color = NotificationParams.IMPORTANT_COLOR;
            params.priority = Notification.PRIORITY_HIGH;
            params.channelId = "channel_monitoring";
            return params;
        } else {
            return null;
        }
    }

    private static Notification postNotification(final NotificationParams params) {
        // Before API 26 NotificationCompat ignores the channel id, so priority and visibility
        // decide the presentation there.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(AppState.appContext, params.channelId);

        builder.setSmallIcon(params.smallIcon);
        builder.setContentTitle(params.title);
        // Fills in a launcher intent when none is set. This writes back into params, so a reused
        // params object keeps that intent.
        if (params.contentIntent == null) {
            Intent launcher = new Intent(AppState.appContext, BrowserActivity.class);
            launcher.setAction("android.intent.action.MAIN");
            params.contentIntent = PendingIntent.getActivity(AppState.appContext,
                    0, launcher, PendingIntent.FLAG_IMMUTABLE);
        }
        builder.setContentIntent(params.contentIntent);
        if (params.fullScreenIntent != null) {
            // The second argument is true only when priority is PRIORITY_HIGH or above.
            builder.setFullScreenIntent(params.fullScreenIntent, params.priority >= Notification.PRIORITY_HIGH);
        }
        if (params.useCustomLayout) {
            // The same custom view, showing params.text in the text_notification view, is used for
            // the collapsed, expanded and heads-up layouts.
            RemoteViews customView = new RemoteViews("jp.co.obranix.business.ifilter.gpr", R.layout.text_notification);
            customView.setTextViewText(R.id.text_notification, params.text);
            builder.setCustomContentView(customView);
            builder.setCustomBigContentView(customView);
            builder.setCustomHeadsUpContentView(customView);
        } else {
            builder.setContentText(params.text);
        }
        builder.setTicker(params.text);

        builder.setAutoCancel(params.autoCancel);

        // The accent color is skipped on devices for which DeviceSettings.isNpDevice() returns
        // true.
        if (!DeviceSettings.isNpDevice()) {
            builder.setColor(params.color);
        }

        builder.setPriority(params.priority);
        builder.setVisibility(params.visibility);
        builder.setOnlyAlertOnce(params.onlyAlertOnce);
        if (params.action != null) {
            builder.addAction(params.action);
        }
        if (params.style != null) {
            builder.setStyle(params.style);
        }

        NotificationManager manager = (NotificationManager) AppState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Posting under an id that is already shown replaces that notification instead of adding
        // another.
        manager.notify(params.notificationId, notification);
        return notification;
    }

    public static void showWarningNotification(CharSequence title, CharSequence message) {
        NotificationParams params = new NotificationParams();
        params.title = title;
        params.text = message;
        params.notificationId = 1002;
        // Id 1002 at low priority on the default channel from NotificationParams, with the
        // launcher as tap target.
        params.priority = Notification.PRIORITY_LOW;
        postNotification(params);
    }

    public static void showImportantNotification(CharSequence title, CharSequence message,
                                                 PendingIntent pendingIntent) {
        NotificationParams params = new NotificationParams();
        params.title = title;
        params.text = message;
        // Shares id 1005 with showTimedMessage, so each replaces the other, and a pending cancel
        // from showTimedMessage also removes this notice.
        params.notificationId = 1005;
        params.onlyAlertOnce = true;
        params.priority = Notification.PRIORITY_HIGH;
        params.visibility = NotificationCompat.VISIBILITY_PUBLIC;
        params.contentIntent = pendingIntent;
        params.fullScreenIntent = pendingIntent;
        params.channelId = "channel_important_notices";
        postNotification(params);
    }

    public static void showSnackbar(int textId, int duration) {
        // Launches the browser to show the snackbar only when AppState.stoppedFlag is set;
        // otherwise the call does nothing.
        if (AppState.stoppedFlag) {
            AppState.appContext.startActivity(new Intent(AppState.appContext, BrowserActivity.class)
                    .setAction("ACTION.SHOW_SNACKBAR")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("RES", textId)
                    .putExtra("DURATION", duration));
        }
    }

    /**
     * Launch SpringBoard URL Notification
     */
    public static void showSpringboardNotification() {
        Intent intent = new Intent(AppState.appContext, BrowserActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Opens the fixed portal address inside BrowserActivity through ACTION_VIEW; the same
        // intent is used for tap and full-screen.
        intent.setData(Uri.parse("https://vendor.example/portal/gp.html"));
        PendingIntent pendingIntent =
                PendingIntent.getActivity(AppState.appContext, 0,
                        intent, PendingIntent.FLAG_IMMUTABLE);

        // Create a notification to launch default SpringBoard URL
        final NotificationParams params = new NotificationParams();
        params.title = AppState.appContext.getText(R.string.application_name);
        params.text = AppState.appContext.getText(R.string.springboard_msg);
        params.notificationId = 1007;
        params.fullScreenIntent = pendingIntent;
        params.priority = Notification.PRIORITY_HIGH;
        params.contentIntent = pendingIntent;
        postNotification(params);
    }

    /**
     * Show a notification. Below API 26 an urgent notification opens the browser
     * and is posted again five seconds later.
     */
    public static void showNotificationWithFallback(final CharSequence title, final CharSequence message,
                                                    boolean isAsap) {
        PendingIntent contentIntent = null;
        // Only an urgent message below API 26 gets an intent, which doubles as the full-screen
        // intent so the browser can open at once. Otherwise contentIntent stays null and
        // postNotification supplies the launcher default.
        if ((isAsap && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            Intent intent = new Intent(AppState.appContext, BrowserActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            contentIntent = PendingIntent
                    .getActivity(AppState.appContext, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE);
        }

        final NotificationParams params = new NotificationParams();
        params.title = title;
        params.text = message;
        params.notificationId = 1003;
        params.priority = Notification.PRIORITY_HIGH;
        params.contentIntent = contentIntent;
        params.fullScreenIntent = contentIntent;

        if (BuildVariant.isPremiumEdition() || BuildVariant.isLicensedBuild()) {
            // Non-urgent messages, and every message in other builds, keep the default channel
            // from NotificationParams.
            if (isAsap) {
                params.channelId = "channel_important_notices";
            }
        }
        postNotification(params);

        // Duplicate the message to show later
        if (isAsap && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Five seconds later id 1003 is posted again without a full-screen intent, replacing
            // the first notice.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationParams params = new NotificationParams();
                    params.title = title;
                    params.text = message;
                    params.notificationId = 1003;
                    params.priority = Notification.PRIORITY_HIGH;
                    buildNotification(params);
                }
            }, 5000);
        }
    }

    /**
     * Asynchronously show a Toast message
     */
    public static void showToastResAsync(final int resId) {
        // Posting to the main looper lets these toast helpers be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppState.appContext, resId, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asynchronously show a Toast message
     */
    public static void showToastAsync(final CharSequence message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppState.appContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Show a Toast message after the given delay
     */
    public static void showToastDelayed(final CharSequence message,
                                 final boolean isLongDuration, long delayMillis) {
        // delayMillis counts from this call, and isLongDuration chooses between LENGTH_LONG and
        // LENGTH_SHORT.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppState.appContext, message,
                        isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        }, delayMillis);
    }
}
