/*
 * Each event call sends one block event to RatingScheduler and returns the total number of
 * requests the fixture server has received so far. The assertions trace when an unforced event
 * leads to a refresh request. The licensed fixture is closed after each test.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.obranix.consumer.ifilter.ars3client.ArsFixture;

/** J3: unforced refreshes wait out the one-minute countdown and need another package than the last refreshed one. */
@RunWith(RobolectricTestRunner.class)
public class RatingSchedulerTest {
    private ArsFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ArsFixture().licensed();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    /**
     * The method polls the private running flag up to 100 times at 50 ms, about five seconds, so
     * the count is read after any background request finishes.
     */
    private int event(RatingScheduler s, int elapsed, String pkg) throws InterruptedException {
        s.onBlockEvent(elapsed, pkg, false);
        for (int i = 0; i < 100 && (boolean) ReflectionHelpers.getField(s, "running"); i++) Thread.sleep(50);
        return fixture.server.received.size();
    }

    @Test
    public void refreshNeedsTheCountdownAndANewPackage() throws Exception {
        RatingScheduler s = new RatingScheduler(new AppDatabase(RuntimeEnvironment.getApplication()));
        // Thirty seconds alone sends nothing, but a second 30 s event for the same package reaches
        // 60 s and sends the first request.
        assertEquals(0, event(s, 30000, "com.example.a"));
        assertEquals(1, event(s, 30000, "com.example.a"));
        // A full 60 s for the package that was just refreshed sends nothing.
        assertEquals(1, event(s, 60000, "com.example.a"));
        // A different package goes through with 0 ms added, and the test expects the time passed
        // in the previous call to have counted.
        assertEquals(2, event(s, 0, "com.example.b"));
    }
}
