/*
 * The test checks that the manifest names ManageSpaceActivity as the app's manage-space screen,
 * then builds it and expects a click on its back view to finish it.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.obranix.business.ifilter.gpr.R;

/** The system's "manage space" button opens this screen; Back closes it. */
@RunWith(RobolectricTestRunner.class)
public class ManageSpaceActivityTest {
    @Test
    public void isTheAppsManageSpaceScreenAndBackCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // manageSpaceActivityName is read from the installed package's ApplicationInfo, which
        // comes from the manifest.
        assertEquals(ManageSpaceActivity.class.getName(),
                app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).manageSpaceActivityName);
        ManageSpaceActivity screen = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
    }
}
