package stubs;

import java.nio.charset.StandardCharsets;

/**
 * STAND-IN: the routes of the receivers the services, sync and support code post to, which can't
 * be had here: the log receiver (location log), the client info receiver (client version and
 * location setting), the client version check, the support report receiver, the update check and
 * the sign-up page of automatic activation. Tests point the app's URL fields (UrlConfig,
 * RECEIVER_SERVER_HOST/PORT) at a StubServer that has these routes; StubServer records every
 * request. The licence side stays in force: the sign-up page never sets the "result" cookie (so
 * every sign-up is refused) and the version check never answers "[entry]".
 */
public final class ServiceRoutes {
    public static final String LOCATION_LOG = "/location_log";
    public static final String CLIENT_VERSION = "/setting_receive/send_client_version";
    public static final String LOCATION_SETTING = "/setting_receive/send_location_setting";
    public static final String VERSION_CHECK = "/register/ifilterp/biz_auth/check.php";
    public static final String SUPPORT_INFO = "/support/android/support_info_post.php";
    public static final String UPDATE_CHECK = "/support/android/version.txt";
    public static final String SIGNUP = "/ifilter/smph_biz/register/signup.php";

    /** The update check's answer: newest version name, then the APK's URL. */
    public static volatile String newestVersion = "4.93R12\nhttp://127.0.0.1/app.apk\n";

    private ServiceRoutes() {}

    public static StubServer install(StubServer server) {
        byte[] ok = "0".getBytes(StandardCharsets.UTF_8);
        return server
                .route(LOCATION_LOG, request -> ok)
                .route(CLIENT_VERSION, request -> ok)
                .route(LOCATION_SETTING, request -> ok)
                .route(VERSION_CHECK, request -> "[error]".getBytes(StandardCharsets.UTF_8))
                .route(SUPPORT_INFO, request -> ok)
                .route(UPDATE_CHECK, request -> newestVersion.getBytes(StandardCharsets.UTF_8))
                .route(SIGNUP, request -> new byte[0]);
    }
}
