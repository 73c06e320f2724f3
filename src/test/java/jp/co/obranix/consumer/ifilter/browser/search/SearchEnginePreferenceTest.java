/*
 * Checks that a search-engine preference built on the application context shows the matching
 * display entry for a stored engine value.
 */
package jp.co.obranix.consumer.ifilter.browser.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search-engine list stores an engine's name and shows that engine's label. */
@RunWith(RobolectricTestRunner.class)
public class SearchEnginePreferenceTest {
    @Test
    public void aStoredEngineNameShowsItsLabel() {
        SearchEnginePreference preference = new SearchEnginePreference(RuntimeEnvironment.getApplication(), null);
        // Only the value is set, so the asserted label must come from the preference's own lookup.
        preference.setValue("yahoo_jp");
        assertEquals("Yahoo! JAPAN", preference.getEntry());
    }
}
