package app.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings file store under every *Settings class (here except_authority.dat). */
@RunWith(RobolectricTestRunner.class)
public class SettingsFileTest {
    @Test
    public void committedValuesSurviveAReloadOfTheStore() {
        ExceptAuthoritySettings store = new ExceptAuthoritySettings();
        store.putString("soho_except_authority_data_000", "example.test");
        store.putInt("soho_except_authority_count", 1);
        store.commit();
        store.putInt("soho_except_authority_version", 5);

        ExceptAuthoritySettings reloaded = new ExceptAuthoritySettings();
        assertEquals("example.test", reloaded.getString("soho_except_authority_data_000"));
        assertEquals(1, reloaded.getInt("soho_except_authority_count"));
        assertEquals(0, reloaded.getInt("soho_except_authority_version"));
    }

    @Test
    public void numbersAreReadFromWhatPutStringWrote() {
        ExceptAuthoritySettings store = new ExceptAuthoritySettings();
        store.putString("ARS_SERVER_PORT", "8080");
        store.putString("AUTH_LAST_UPDATE", "1700000000000");
        assertEquals(8080, store.getInt("ARS_SERVER_PORT"));
        assertEquals(1700000000000L, store.getLong("AUTH_LAST_UPDATE"));
        assertEquals("", store.getString("ARID"));
        assertEquals(3, store.getInt("ARID", 3));
    }
}
