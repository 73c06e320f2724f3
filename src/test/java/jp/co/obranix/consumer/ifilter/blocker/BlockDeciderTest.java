/*
 * Each test builds a BlockDecider, then calls decide over and over with a package and class on no
 * list, counting how many calls return true before the first false. A match on the allowed package
 * or class shortens that run and allowAll removes it. An exempt class is refused even under an
 * allowed package.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pending decider's grace: nine misses before any match, four after one, none once allowAll. */
@RunWith(RobolectricTestRunner.class)
public class BlockDeciderTest {
    /**
     * Calls are counted only until the first false, so a decider that never refuses would keep
     * this loop running forever.
     */
    private static int passes(BlockDecider decider) {
        int n = 0;
        while (decider.decide("com.example.other", "Other")) n++;
        return n;
    }

    @Test
    public void missesAreToleratedUntilTheLimit() {
        // The four-argument callback hands back its first argument unchanged.
        BlockDecider decider = new BlockDecider(new String[]{"com.android.settings"}, new String[]{"Sub"}, (a, p, c, t) -> a, null);
        assertEquals(9, passes(decider));
        assertTrue(decider.decide("com.android.settings", "Main"));
        // After the package match the run of tolerated misses is four instead of nine.
        assertEquals(4, passes(decider));
        assertTrue(decider.decide("x", "Sub"));
        // Once allowAll has been called, the very first unmatched call returns false.
        decider.allowAll();
        assertEquals(0, passes(decider));
    }

    @Test
    public void exemptClassOverridesTheAllowList() {
        // In this constructor the second array is null and the third lists the class to refuse.
        BlockDecider decider = new BlockDecider(new String[]{"com.android.settings"}, null, new String[]{"Danger"}, (a, p, c, t) -> a, null);
        assertTrue(decider.decide("com.android.settings", "Main"));
        decider.allowAll();
        // "Danger" is refused under the same package that was accepted just before, even after
        // allowAll.
        assertFalse(decider.decide("com.android.settings", "Danger"));
    }
}
