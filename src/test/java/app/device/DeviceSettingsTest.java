/*
 * Robolectric test that runs DeviceSettings.initialize twice, compares the HDID held in the shared
 * common store, then reads it back through a new CommonSettings.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up makes the device's HDID once and saves it; later starts keep it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    @After
    public void clearStore() {
        // Clearing afterwards means the next run starts with no HDID and has to create one.
        SettingsStore.commonStore.clear();
    }

    @Test
    public void hdidIsMadeOnceAndSaved() {
        DeviceSettings.initialize();
        String hdid = SettingsStore.commonStore.getString("HDID");
        assertFalse(hdid.isEmpty());

        DeviceSettings.initialize();
        assertEquals(hdid, SettingsStore.commonStore.getString("HDID"));
        // A freshly built CommonSettings sees the same HDID, so the value is visible beyond the
        // SettingsStore.commonStore instance.
        assertEquals(hdid, new CommonSettings().getString("HDID"));
    }
}
