/*
 * Serves POST /v1/validate on a free loopback port, records each call as the Authorization header,
 * a space and the body, and answers every call with the code, body and headers last set by answer.
 * The fields are volatile because the server's handler thread reads what the test thread writes.
 * The body goes out in two writes with a stall between them, so the client sees the headers and
 * one byte before the wait.
 */
package org.dorvetro.keycloak;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The API as the tests need it: a server on 127.0.0.1 that gives every call the answer set. */
final class TestApi implements AutoCloseable {

    final List<String> calls = new CopyOnWriteArrayList<>();   // "Authorization header body"
    volatile int code = 200;
    volatile String body = "{}";
    volatile Map<String, String> headers = Map.of();
    /**
     * 0 unless a test sets it; the pause comes after the first byte.
     */
    volatile long stallMs;                                     // between the headers and the body

    private final HttpServer server;

    TestApi() throws IOException {
        // Port 0 lets the system pick a free port, which origin() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/validate", exchange -> {
            calls.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            headers.forEach(exchange.getResponseHeaders()::set);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes one byte first, so the body set by answer must not be empty.
                out.write(bytes, 0, 1);
                out.flush();
                Thread.sleep(stallMs);
                out.write(bytes, 1, bytes.length - 1);
            } catch (InterruptedException | IOException e) {
                exchange.close();
            }
        });
        server.start();
    }

    URI origin() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * The answer stays in force for every later call until it is set again.
     */
    void answer(int code, String body, Map<String, String> headers) {
        this.code = code;
        this.body = body;
        this.headers = headers;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
