package jp.co.obranix.consumer.ifilter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCallRedirectionService;
import org.robolectric.shadows.ShadowCallRedirectionService.RedirectionResult.RedirectionResultType;
import org.robolectric.util.ReflectionHelpers;

import app.device.FilterSettings;
import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;

/** Outgoing calls on Android 10+: the resident service enables the redirection service, which cancels (CallCanceller) numbers outside the allowed list during the restriction and places (CallPlacer) the rest. */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SettingsStore.commonStore.clear();
        SettingsStore.filterStore.clear();
        ReflectionHelpers.setStaticField(ResidentService.class, "mRunning", false);
    }

    private RedirectionResultType dial(String number) {
        CallService service = Robolectric.buildService(CallService.class).create().get();
        ShadowCallRedirectionService shadow = Shadow.extract(service);
        shadow.placeCall(Uri.fromParts("tel", number, null), new PhoneAccountHandle(new ComponentName(app, CallService.class), "sim"), true);
        shadowOf(Looper.getMainLooper()).idle();
        return shadow.getRedirectionResult().get().getRedirectionResultType();
    }

    @Test
    public void duringTheRestrictionOnlyAllowedNumbersArePlaced() {
        ReflectionHelpers.setStaticField(AppWatcher.class, "instance", null);
        SettingsStore.commonStore.putString("ARID", "a1");
        SettingsStore.commonStore.putInt("AUTH_STATUS", 2);
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
        ResidentService.startResidentService(app, 0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, CallService.class)));

        SettingsStore.filterStore.putInt(FilterSettings.setTime, 2);
        for (int day = 0; day < 7; day++) SettingsStore.filterStore.putString(FilterSettings.strTimePrefix + day, "1".repeat(96));
        SettingsStore.filterStore.putString(FilterSettings.filterSetPrefix + "allowed_numbers", "0312345678, 0120000000");
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        assertEquals(RedirectionResultType.PLACE_CALL_UNMODIFIED, dial("+81312345678"));
        assertNull(shadowOf(nm).getNotification(1006));

        assertEquals(RedirectionResultType.CANCEL_CALL, dial("09011112222"));
        Notification ended = shadowOf(nm).getNotification(1006);
        assertEquals(app.getString(R.string.device_lock), ended.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
