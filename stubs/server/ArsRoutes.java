package stubs;

import app.device.UrlConfig;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.co.obranix.consumer.ifilter.cryption.CTCryption;

/**
 * STAND-IN routes, on StubServer, for the rating and licence server (ARS) and the sign-up,
 * licence pre-check, office check and cancel-request receivers, which can't be had here. Requests
 * are decoded and replies encoded with the app's own cipher (CTCryption, native arsjni) under the
 * ENCODE_KEY the test gives, framed "label\r\n" + int32 LE seed + ciphertext, the reply label
 * being the request's. Data: stubs/server/ars_settings.txt, ars_hosts.csv, ars_apps.csv.
 * The licence is never granted: /auth answers status 0, sign-up sets no result, the office check
 * answers "failure".
 */
public final class ArsRoutes {
    /** Paths tests point UrlConfig.signupUrl / registerHost and BLOCK_CANCEL_REQUEST_URL at. */
    public static final String SIGNUP_PATH = "/register/signup.php";
    public static final String CHECK_PATH = "/register/ifilterp/biz_auth/check.php";
    public static final String CANCEL_PATH = "/cancel_request";

    private static final Path DATA = Paths.get("stubs/server");
    /** Request version line -> the settings group it asks for (key start after the edition prefix). */
    private static final String[][] GROUPS = {
            {"filter_version_m", "filter"}, {"app_category_filter_version_m", "filter"},
            {"common_version_m", "common"}, {"bookmark_version_m", "bookmark_"},
            {"except_authority_version", "except_authority_"}};

    /** Cancel requests received, as posted. */
    public final List<String> cancelRequests = Collections.synchronizedList(new ArrayList<>());
    private final String encodeKey;

    private ArsRoutes(String encodeKey) {
        this.encodeKey = encodeKey;
    }

    public static ArsRoutes register(StubServer server, String encodeKey) {
        ArsRoutes ars = new ArsRoutes(encodeKey);
        String v = "/" + UrlConfig.versionName;
        server.route(v + "/auth", r -> ars.reply(ars.decode(r.body), encodeKey, ars.auth()));
        server.route(v + "/app_rating", r -> ars.appRating(ars.decode(r.body)));
        server.route(v + "/rating", r -> ars.rating(ars.decode(r.body)));
        server.route(v + "/server_time", r -> ars.reply(ars.decode(r.body), encodeKey,
                ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte) 2).putLong(System.currentTimeMillis()).array()));
        server.route("/check_office", r -> {
            // The app decodes this reply with a key made from the request header it sent as hdid.
            Map<String, String> request = ars.decode(r.body);
            return ars.reply(request, request.get("hdid") + "\r\n", "failure".getBytes(StandardCharsets.UTF_8));
        });
        server.route(SIGNUP_PATH, r -> "<html><body>sign-up refused</body></html>".getBytes(StandardCharsets.UTF_8));
        // The pre-check only records the client version; the licence is still refused by /auth.
        server.route(CHECK_PATH, r -> "[entry]\r\n".getBytes(StandardCharsets.UTF_8));
        server.route(CANCEL_PATH, r -> {
            ars.cancelRequests.add(new String(r.body, StandardCharsets.UTF_8));
            return "0".getBytes(StandardCharsets.UTF_8);
        });
        return ars;
    }

    /** The "key:value" lines of a request body, and its first line under "label". */
    public Map<String, String> decode(byte[] body) {
        int eol = new String(body, StandardCharsets.ISO_8859_1).indexOf("\r\n");
        int seed = ByteBuffer.wrap(body, eol + 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] data = Arrays.copyOfRange(body, eol + 6, body.length);
        CTCryption cryption = new CTCryption();
        cryption.setDecodeKey(encodeKey);
        Map<String, String> fields = new HashMap<>();
        for (String line : new String(cryption.decodeBlock(0, data, data.length, seed), StandardCharsets.UTF_8).split("\r\n")) {
            int i = line.indexOf(':');
            if (i > 0) {
                fields.put(line.substring(0, i), line.substring(i + 1));
            }
        }
        fields.put("label", new String(body, 0, eol, StandardCharsets.ISO_8859_1));
        return fields;
    }

    private byte[] reply(Map<String, String> request, String key, byte[] plain) throws IOException {
        int seed = (int) System.nanoTime();
        CTCryption cryption = new CTCryption();
        cryption.setEncodeKey(key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((request.get("label") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(seed).array());
        out.write(cryption.decodeBlock(0, plain, plain.length, seed));
        return out.toByteArray();
    }

    /** Status 0 (no licence), expiry "00000000", one spare byte, no password verdict. */
    private byte[] auth() {
        return ("\0" + "00000000" + "\0").getBytes(StandardCharsets.ISO_8859_1);
    }

    private byte[] appRating(Map<String, String> request) throws IOException {
        int version = 0;
        StringBuilder json = new StringBuilder();
        for (String line : data("ars_apps.csv")) {
            String[] f = line.split(",");
            if (f[0].equals("version")) {
                version = Integer.parseInt(f[1]);
            } else {
                json.append(json.length() == 0 ? "[" : ",").append(String.format("{\"appid\":\"%s\",\"type\":%s,\"categories\":[%s]}",
                        URLEncoder.encode(f[0], "UTF-8"), f[1], f[2].replace(' ', ',')));
            }
        }
        String apps = Integer.parseInt(request.get("category_app_version")) < version ? json + "]" : "";
        return reply(request, encodeKey, plain(version, version, apps + "\r\n" + settings(request)));
    }

    private byte[] rating(Map<String, String> request) throws IOException {
        String url = request.getOrDefault("url", "");
        String host = url.isEmpty() ? "" : URI.create(url).getHost();
        Map<String, String> hosts = new HashMap<>();
        for (String line : data("ars_hosts.csv")) {
            hosts.put(line.split(",")[0], line.split(",")[1]);
        }
        String category = hosts.getOrDefault(host, hosts.get("*"));
        return reply(request, encodeKey, plain(groupVersion("filter"), Integer.parseInt(category), category + "\r\n" + settings(request)));
    }

    /** Status 2, two int32 LE values, then UTF-8 text. */
    private static byte[] plain(int a, int b, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(9 + t.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 2).putInt(a).putInt(b).put(t).array();
    }

    /** The settings lines of every group whose version the request sent lower than the server's. */
    private static String settings(Map<String, String> request) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String[] group : GROUPS) {
            String sent = request.get(group[0]);
            if (sent != null && Integer.parseInt(sent) < groupVersion(group[1])) {
                for (String line : data("ars_settings.txt")) {
                    if (line.substring(line.indexOf('_') + 1).startsWith(group[1])) {
                        out.append(line).append("\r\n");
                    }
                }
            }
        }
        return out.toString();
    }

    private static int groupVersion(String group) throws IOException {
        for (String line : data("ars_settings.txt")) {
            String key = line.substring(line.indexOf('_') + 1, line.indexOf(':'));
            if (key.startsWith(group) && key.contains("version")) {
                return Integer.parseInt(line.substring(line.indexOf(':') + 1));
            }
        }
        return 0;
    }

    /** A data file's lines without comments and blank lines. */
    private static List<String> data(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }
}
