package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: a small replacement for the servers the app talks to (the rating and licence server,
 * the cancel-request, log, client-info, version and support-report receivers), which can't be had
 * here. Tests (and the start command) run it on a free port of 127.0.0.1 and point the app's host
 * settings at it. Each route does its work from the request; every request is recorded.
 */
public final class StubServer implements AutoCloseable {
    /** One path's handler: the reply body for a request. */
    public interface Route {
        byte[] answer(Request request) throws IOException;
    }

    /** A request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers = new HashMap<>(exchange.getRequestHeaders());
            body = exchange.getRequestBody().readAllBytes();
        }
    }

    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer server;

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** Adds (or replaces) the handler of one path. */
    public StubServer route(String path, Route route) {
        routes.put(path, route);
        return this;
    }

    public String host() {
        return "127.0.0.1";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, without a trailing slash. */
    public String baseUrl() {
        return "http://" + host() + ":" + port();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        received.add(request);
        Route route = routes.get(request.path);
        byte[] reply = route == null ? null : route.answer(request);
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
