package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.SettingsStore;
import jp.co.obranix.consumer.ifilter.ars3client.ArsFixture;

/** A forced rating from the app watcher's scheduler fills the app database and the settings. */
@RunWith(RobolectricTestRunner.class)
public class AppRatingSyncTest {
    private ArsFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ArsFixture().licensed();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void appRatingFillsTheAppDatabaseAndSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        shadowOf(app.getPackageManager()).installPackage(chat);
        AppDatabase db = new AppDatabase(app);
        db.syncInstalledApps();

        new RatingScheduler(db).onBlockEvent(0, chat.packageName, true);
        for (int i = 0; i < 100 && !Arrays.equals(new int[] {34, 36}, db.findApp(chat.packageName).getCodes()); i++) Thread.sleep(50);
        assertArrayEquals(new int[] {34, 36}, db.findApp(chat.packageName).getCodes());
        assertEquals(4, SettingsStore.commonStore.getInt("CATEGORY_APP_VERSION"));
        assertEquals(3, SettingsStore.filterStore.getInt("soho_filter_version"));
        assertEquals("0", fixture.request("/soho/app_rating").get("category_app_version"));
    }
}
