package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** System apps only unless asked, system first, capped; none found is null; the default browser. */
@RunWith(RobolectricTestRunner.class)
public class PackageResolverTest {
    @Test
    public void listsSystemAppsFirstAndFindsTheDefaultBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(PackageResolver.getDialerPackages(app));
        HomeAppCheckerTest.installActivity(app, "com.example.userdialer", false, Intent.ACTION_DIAL, null, null);
        HomeAppCheckerTest.installActivity(app, "com.example.dialer", true, Intent.ACTION_DIAL, null, null);
        assertEquals(Collections.singletonList("com.example.dialer"), PackageResolver.getDialerPackages(app));
        assertEquals(Arrays.asList("com.example.dialer", "com.example.userdialer"),
                PackageResolver.queryAppPackages(app, new Intent(Intent.ACTION_DIAL), -1, false));
        assertEquals(1, PackageResolver.queryAppPackages(app, new Intent(Intent.ACTION_DIAL), 1, false).size());

        assertFalse(PackageResolver.isDefaultBrowser(app, "com.example.web"));
        HomeAppCheckerTest.installActivity(app, "com.example.web", false, Intent.ACTION_VIEW, null, "https");
        assertTrue(PackageResolver.isDefaultBrowser(app, "com.example.web"));
    }
}
