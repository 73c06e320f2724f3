package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/** Start-up makes the device's HDID once and saves it; later starts keep it. The carrier follows the SIM. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    @After
    public void clearStore() {
        SettingsStore.commonStore.clear();
    }

    @Test
    public void hdidIsMadeOnceAndSaved() {
        DeviceSettings.initialize();
        String hdid = SettingsStore.commonStore.getString("HDID");
        assertFalse(hdid.isEmpty());

        DeviceSettings.initialize();
        assertEquals(hdid, SettingsStore.commonStore.getString("HDID"));
        assertEquals(hdid, new CommonSettings().getString("HDID"));
    }

    @Test
    public void aSimKnownOnlyByItsOperatorNameIsPickedUpAfterNoSim() {
        ReflectionHelpers.setStaticField(DeviceSettings.class, "carrierName", null); // cached per process
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        tm.setSimOperator("");
        tm.setSimOperatorName("");
        assertEquals("none", DeviceSettings.getCarrierName());

        tm.setSimOperatorName("NTT DOCOMO");
        assertEquals("docomo", DeviceSettings.getCarrierName());
    }
}
