package jp.co.obranix.consumer.ifilter.ars3client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.SettingsStore;

/** The block page a tab shows for a reason code, filled by the native template code. */
@RunWith(RobolectricTestRunner.class)
public class BlockPageGeneratorTest {
    @After
    public void tearDown() {
        SettingsStore.commonStore.clear();
    }

    @Test
    public void blockPageShowsTheUrlReasonAndDefaultComment() {
        Application app = RuntimeEnvironment.getApplication();
        BlockPageGenerator generator = BlockPageGenerator.getInstance();
        generator.loadPages();
        SettingsStore.commonStore.putString("ARID", ArsFixture.ARID);
        String html = generator.getBlockPageHtml(app, "http://adult.example/?q=<x>&y", 1, "adult", 0, "");
        assertTrue(html, html.contains("<title>Filter Browser</title>"));
        assertTrue(html, html.contains("<p>http://adult.example/?q=&lt;x&gt;&amp;y</p>"));
        assertTrue(html, html.contains("1 adult</p>"));
        assertTrue(html, html.contains("This page is blocked by the administrator."));
        // The server-error code gets the fatal page.
        assertTrue(generator.getBlockPageHtml(app, "http://a.example/", ArsResultCodes.ERROR_CODE, "", 0, "").contains("<title>エラー</title>"));
    }

    /** A tab's block-page base URL gives back the address, also one with another address in its query. */
    @Test
    public void assetUrlGivesBackAnAddressWithAnotherInItsQuery() {
        for (String url : new String[] {"http://a.example/go?to=http://b.example/", "https://a.example/go?to=https://b.example/"}) {
            assertEquals(url, BlockPageGenerator.fromAssetUrl(BlockPageGenerator.toAssetUrl(url, 1)));
        }
    }
}
