package com.mivorio.dev746621.app1058929;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

// An HTTP server on 127.0.0.1 that serves the test's own input.
final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    // A thread per exchange: a test may hold one response while others are served.
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Port 0 lets the system choose a free port, which url() reports.
     */
    LoopbackServer() throws IOException {
        this(0);
    }

    // On the port of the stand-in server that the app's resources name (localhost:8765).
    LoopbackServer(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.start();
    }

    LoopbackServer serve(String path, String contentType, byte[] body) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Content-Length is the body's exact size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    // Serves the audio body twice over, the second time once the latch opens: a download that a test interrupts.
    LoopbackServer serveHeld(String path, byte[] body, CountDownLatch latch) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Content-Length declares both copies, so the client keeps reading after the first
            // half. If the latch times out after 10 seconds, the second half is sent anyway.
            exchange.sendResponseHeaders(200, body.length * 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                // Flushed so the first half reaches the client before the hold.
                out.flush();
                latch.await(10, TimeUnit.SECONDS);
                out.write(body);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag. The response then stays short of its declared length.
                Thread.currentThread().interrupt();
            }
        });
    }

    LoopbackServer handle(String path, HttpHandler handler) {
        // Contexts match by path prefix; a path under no context gets a 404.
        server.createContext(path, handler);
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // stop(0) doesn't wait for open exchanges, and shutdownNow interrupts any held handler,
        // ending its wait.
        server.stop(0);
        executor.shutdownNow();
    }
}
