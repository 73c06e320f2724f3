package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.device.SettingsStore;
import app.device.UrlConfig;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import stubs.CancelRequestRoute;
import stubs.StubServer;

/** The block screen and the unblock request it sends. */
@RunWith(RobolectricTestRunner.class)
public class BlockActivityTest {
    Application app;
    String savedUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppWatcherTest.licensedDevice(app);
        savedUrl = UrlConfig.cancelAppRequestUrl;
    }

    @After
    public void tearDown() {
        SettingsStore.commonStore.clear();
        UrlConfig.cancelAppRequestUrl = savedUrl;
    }

    private BlockActivity open(int type) {
        Intent intent = new Intent(app, BlockActivity.class).putExtra("Type", type)
                .putExtra("AppId", "com.example.game").putExtra("Name", "Game").putExtra("Category", new int[]{3, 12});
        return Robolectric.buildActivity(BlockActivity.class, intent).setup().get();
    }

    @Test
    public void unblockRequestReachesTheServerAndTheCooldownRefusesASecond() throws Exception {
        try (StubServer server = new StubServer()) {
            CancelRequestRoute route = new CancelRequestRoute();
            server.route(CancelRequestRoute.PATH, route);
            UrlConfig.cancelAppRequestUrl = server.baseUrl() + CancelRequestRoute.PATH;
            BlockActivity screen = open(3);
            ((TextView) screen.findViewById(R.id.editText_block_off_request)).setText("homework & more");

            screen.findViewById(R.id.button_block_off_request).performClick();
            for (int i = 0; i < 100 && route.requests.isEmpty(); i++) Thread.sleep(50);
            Map<String, String> form = route.requests.get(0);
            assertEquals("com.example.game", form.get("appname"));
            assertEquals("3/12", form.get("block_category"));
            assertEquals("homework & more", form.get("message"));
            assertEquals("a1", form.get("arid"));

            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            screen.findViewById(R.id.button_block_off_request).performClick();
            Thread.sleep(300);
            assertEquals(app.getString(R.string.wait_1min), ShadowToast.getTextOfLatestToast());
            assertEquals(1, route.requests.size());
        }
    }

    @Test
    public void emptyReplyCountsAsFailure() throws Exception {
        try (StubServer server = new StubServer()) {
            server.route(CancelRequestRoute.PATH, r -> new byte[0]);
            UrlConfig.cancelAppRequestUrl = server.baseUrl() + CancelRequestRoute.PATH;
            open(3).findViewById(R.id.button_block_off_request).performClick();
            for (int i = 0; i < 40 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void reasonRefusesControlCharactersAndKeeps32() {
        TextView reason = open(3).findViewById(R.id.editText_block_off_request);
        reason.setText("call\u0007me");
        assertEquals("", reason.getText().toString());
        reason.setText("0123456789012345678901234567890123456789");
        assertEquals(32, reason.getText().length());
    }

    @Test
    public void scheduleBlockHandsOverToTheBrowserTimerPage() {
        BlockActivity screen = open(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ACTION_INTENT.FORCE_TIMER_BLOCK_PAGE", next.getAction());
    }
}
