/*
 * Runs an HTTP server on the loopback interface so tests can aim real network code at real URLs.
 * Each serve call adds a path handler before any request is made. url builds the address from the
 * port that was bound, and close stops the server.
 */
package com.mivorio.dev476632.app488330;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HTTP server on loopback for the tests; each path answers with a fixed status, type and body. */
final class LoopbackServer implements AutoCloseable {
    final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    LoopbackServer serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // For HEAD, -1 declares that no body follows; otherwise the exact body length is sent.
            exchange.sendResponseHeaders(status, head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(body);
                }
            }
        });
        return this;
    }

    /** Sends half of a 2000-byte body, then the rest once release is counted down. */
    LoopbackServer serveInTwoHalves(String path, CountDownLatch release) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is 2000 but only 1000 bytes are flushed at first, so a client
            // sees a partial download. The second half follows when the latch is counted down, or
            // after 5 seconds, because the result of await is not checked.
            exchange.sendResponseHeaders(200, 2000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                release.await(5, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
