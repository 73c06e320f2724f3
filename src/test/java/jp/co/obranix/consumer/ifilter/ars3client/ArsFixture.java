package jp.co.obranix.consumer.ifilter.ars3client;

import java.io.IOException;
import java.util.Map;

import app.device.AppState;
import app.device.SettingsStore;
import app.device.UrlConfig;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import stubs.ArsRoutes;
import stubs.StubServer;

/**
 * Test setup: the stub ARS server on a free port and the common-store values that point the client
 * at it; licensed() writes the licensed state the way the test's own setup must. close() clears
 * every store.
 */
public final class ArsFixture implements AutoCloseable {
    public static final String KEY = "TEST-ENCODE-KEY";
    public static final String ARID = "0123456789abcdef0123456789abcdef";
    public final StubServer server;
    public final ArsRoutes ars;

    public ArsFixture() throws IOException {
        server = new StubServer();
        ars = ArsRoutes.register(server, KEY);
        SettingsStore.commonStore.putString("ARID", ARID);
        SettingsStore.commonStore.putString("HDID", "hdid-1");
        SettingsStore.commonStore.putString("SERIALID", "AB12-CD34");
        SettingsStore.commonStore.putString("ENCODE_KEY", KEY);
        SettingsStore.commonStore.putString("ENCODE_TYPE", "1");
        SettingsStore.commonStore.putString("ARS_SERVER_HOST", server.host());
        SettingsStore.commonStore.putString("ARS_SERVER_PORT", String.valueOf(server.port()));
        UrlConfig.registerHost = server.host() + ":" + server.port() + "/";
        Browser.arsCryption.setKey(KEY);
    }

    public ArsFixture licensed() {
        SettingsStore.commonStore.putInt("AUTH_STATUS", 2);
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
        return this;
    }

    /** Paths the server received, in order. */
    public String paths() {
        StringBuilder sb = new StringBuilder();
        for (StubServer.Request r : server.received) sb.append(r.path).append(' ');
        return sb.toString().trim();
    }

    /** The decoded fields of the first request to path. */
    public Map<String, String> request(String path) {
        for (StubServer.Request r : server.received) if (r.path.equals(path)) return ars.decode(r.body);
        return null;
    }

    @Override
    public void close() {
        server.close();
        SettingsStore.commonStore.clear();
        SettingsStore.filterStore.clear();
        SettingsStore.bookmark.clear();
        SettingsStore.exceptStore.clear();
        AppState.status = 0;
        Browser.checkOffice.setState(0);
    }
}
