package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The server URLs this build composes when the class loads (its only init: the static INSTANCE) are well formed, all https. */
@RunWith(RobolectricTestRunner.class)
public class UrlConfigTest {
    @Test
    public void composedUrlsAreWellFormed() throws Exception {
        // composed afresh, as at class load: other tests point some of these fields at their stub server
        for (Field f : UrlConfig.class.getFields()) if (f.getType() == String.class && f.getName().endsWith("Url")) f.set(null, null);
        ReflectionHelpers.callConstructor(UrlConfig.class);
        assertEquals("https://members.example/ifilter/smph_biz/register/signup.php", UrlConfig.signupUrl);
        assertEquals("https://portal.example/smph_biz/login", UrlConfig.loginUrl);
        assertEquals("portal.example/smph_biz/", UrlConfig.appSiteUrl); // the one without a scheme
        List<String> schemeless = Arrays.asList("appSiteUrl");
        for (Field f : UrlConfig.class.getFields()) {
            String url = f.getType() == String.class ? (String) f.get(null) : null;
            if (url == null || !f.getName().endsWith("Url") || schemeless.contains(f.getName())) continue;
            assertTrue(f.getName() + ": " + url, url.matches("https://[a-z0-9.-]+/([^/?]+/)*[^/?]*(\\?.*)?"));
            List<String> segments = Arrays.asList(url.replaceFirst("\\?.*", "").split("/"));
            assertEquals(f.getName() + ": " + url, segments.size(), new HashSet<>(segments).size());
            assertTrue(f.getName() + ": " + url, !segments.contains("null"));
        }
    }
}
