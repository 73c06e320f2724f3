package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.obranix.consumer.ifilter.ars3client.ArsFixture;
import jp.co.obranix.consumer.ifilter.cryption.CTCryption;

/** Unforced refreshes wait out the one-minute countdown and need another package than the last refreshed one. */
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

    private int event(RatingScheduler s, int elapsed, String pkg) throws InterruptedException {
        s.onBlockEvent(elapsed, pkg, false);
        for (int i = 0; i < 100 && (boolean) ReflectionHelpers.getField(s, "running"); i++) Thread.sleep(50);
        return fixture.server.received.size();
    }

    @Test
    public void refreshNeedsTheCountdownAndANewPackage() throws Exception {
        RatingScheduler s = new RatingScheduler(new AppDatabase(RuntimeEnvironment.getApplication()));
        assertEquals(0, event(s, 30000, "com.example.a"));
        assertEquals(1, event(s, 30000, "com.example.a"));
        assertEquals(1, event(s, 60000, "com.example.a"));
        assertEquals(2, event(s, 0, "com.example.b"));
    }

    /** A reply whose status is not success puts the next refresh ten minutes off. */
    @Test
    public void refusedStatusPutsTheNextRefreshTenMinutesOff() throws Exception {
        CTCryption cryption = new CTCryption();
        cryption.setEncodeKey(ArsFixture.KEY);
        byte[] status = cryption.decodeBlock(0, new byte[] {1}, 1, 0);
        fixture.server.route("/soho/app_rating", r -> ("ARS/SOHO\r\n\0\0\0\0" + (char) (status[0] & 0xff)).getBytes(StandardCharsets.ISO_8859_1));
        RatingScheduler s = new RatingScheduler(new AppDatabase(RuntimeEnvironment.getApplication()));
        s.onBlockEvent(0, "com.example.a", true);
        assertEquals(1, event(s, 0, "com.example.a"));
        assertEquals(1, event(s, 60000, "com.example.b"));
        assertEquals(2, event(s, 540000, "com.example.a"));
    }
}
