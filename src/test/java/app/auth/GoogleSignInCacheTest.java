/*
 * Robolectric test of GoogleSignInCache reading from the "com.google.android.gms.signin"
 * preferences: null when nothing is stored, the stored email once the default key names a
 * parseable JSON entry, and null again once that entry no longer parses.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInCacheTest {
    @Test
    public void returnsSavedAccountAndNullWhenNoneOrBroken() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
        // The cache is created before anything is written, so the later assertions need it to read
        // the preferences again on each getSavedAccount call.
        GoogleSignInCache cache = GoogleSignInCache.getInstance(context);
        assertNull(cache.getSavedAccount());

        // The default entry holds a suffix, here "x", and the account JSON is stored under
        // "googleSignInAccount:" followed by that suffix.
        prefs.edit().putString("defaultGoogleSignInAccount", "x").putString("googleSignInAccount:x",
                "{\"id\":\"7\",\"email\":\"a@b.test\",\"expirationTime\":\"0\",\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[\"email\"]}").commit();
        assertEquals("a@b.test", cache.getSavedAccount().getEmail());

        // commit writes synchronously, so the broken entry is in place before the next read.
        prefs.edit().putString("googleSignInAccount:x", "{broken").commit();
        assertNull(cache.getSavedAccount());
    }
}
