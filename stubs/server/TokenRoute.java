package stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN: the token endpoint of the D-contents login (DContentsClient.ENDPOINT), which can't be
 * had here. Registered on StubServer with server.route(path, new TokenRoute()). A POST of
 * "serial=<URL-encoded encrypted serial>" is answered with {"token":["<new token>"]}; the token
 * issued for each serial is kept in issued. A body without a serial gets {} (no token).
 */
public final class TokenRoute implements StubServer.Route {
    public final Map<String, String> issued = new ConcurrentHashMap<>();

    @Override
    public byte[] answer(StubServer.Request request) {
        String body = new String(request.body, StandardCharsets.UTF_8);
        if (!body.startsWith("serial=") || body.length() == "serial=".length()) {
            return "{}".getBytes(StandardCharsets.UTF_8);
        }
        String serial = URLDecoder.decode(body.substring("serial=".length()), StandardCharsets.UTF_8);
        String token = UUID.randomUUID().toString();
        issued.put(serial, token);
        return ("{\"token\":[\"" + token + "\"]}").getBytes(StandardCharsets.UTF_8);
    }
}
