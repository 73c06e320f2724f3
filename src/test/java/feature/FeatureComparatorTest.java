/*
 * Checks that FeatureComparator orders Feature objects by name first, then by version ascending.
 */
package feature;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.common.Feature;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureComparatorTest {
    @Test
    public void ordersByNameThenVersion() {
        Feature b = new Feature("b", 1), a2 = new Feature("a", 2), a1 = new Feature("a", 1);
        List<Feature> list = Arrays.asList(b, a2, a1);
        // The input b/1, a/2, a/1 sorts to a/1, a/2, b/1: the two "a" entries tie on name and are
        // ordered by version.
        list.sort(FeatureComparator.INSTANCE);
        assertEquals(Arrays.asList(a1, a2, b), list);
    }
}
