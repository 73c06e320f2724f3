package stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the portal's app-unblock request receiver (POST cancel_app/request, which the block
 * screen's CancelRequestTask sends). Route it with server.route(CancelRequestRoute.PATH, route): a
 * form POST naming the app and the ARID is recorded in requests and answered "0" (accepted); any
 * other request gets "1".
 */
public final class CancelRequestRoute implements StubServer.Route {
    public static final String PATH = "/cancel_app/request";

    /** The decoded form fields of each accepted request, in order. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    @Override
    public byte[] answer(StubServer.Request request) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(request.body, StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!"POST".equals(request.method) || form.get("appname") == null || form.get("arid") == null) {
            return "1".getBytes(StandardCharsets.US_ASCII);
        }
        requests.add(form);
        return "0".getBytes(StandardCharsets.US_ASCII);
    }
}
