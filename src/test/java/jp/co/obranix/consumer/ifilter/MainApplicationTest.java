package jp.co.obranix.consumer.ifilter;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppState;

/** The manifest's application class sets the context every class reads when the process starts. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void processStartSetsTheAppContext() {
        assertSame(RuntimeEnvironment.getApplication(), AppState.appContext);
    }
}
