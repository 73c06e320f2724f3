/*
 * Runs the app's HttpClient against a JDK HttpServer on a free loopback port, started before each
 * test and stopped after it. The /echo handler reads the whole request body and answers 200 with
 * "0:" put in front of it, so each test knows the exact reply bytes.
 */
package app.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's HTTP client against a local server that answers "0:" plus the posted body. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String url;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port. The url is built later from the bound address,
        // so tests never clash on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // For the body "arid=1" the reply is the 8 bytes "0:arid=1".
            byte[] reply = ("0:" + body).getBytes(StandardCharsets.UTF_8);
            // The exact content length is sent before the body is written, so the client reads a
            // fixed-length reply.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void postReturnsTheResponseBody() {
        HttpClient client = new HttpClient(url);
        assertTrue(client.post("arid=1".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, client.getResponseCode());
        assertArrayEquals("0:arid=1".getBytes(StandardCharsets.UTF_8), client.getResponse());
    }

    @Test
    public void aResponseOverTheMaxLengthFails() {
        HttpClient client = new HttpClient(url);
        // The echoed reply is 8 bytes, more than the cap of 4, so post returns false even though
        // the server answered 200.
        client.setMaxLength(4);
        assertFalse(client.post("arid=1".getBytes(StandardCharsets.UTF_8)));
    }
}
