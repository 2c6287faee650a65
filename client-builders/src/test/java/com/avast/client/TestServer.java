/*
 * Starts a JDK HttpServer on a free loopback port whose single "/" context sends every path to one
 * handler, and builds request URLs from the bound port. reply writes one whole UTF-8 answer and
 * ends the exchange; close stops the server at once.
 */
package com.avast.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server for tests on 127.0.0.1 at a free port, answering every path with one handler.
 */
public class TestServer implements AutoCloseable {

    public final HttpServer server;

    public TestServer(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port; backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
    }

    /**
     * Answers 200 with "METHOD:body" and an Allow header.
     */
    public static TestServer echo() throws IOException {
        return new TestServer(exchange -> {
            exchange.getResponseHeaders().add("Allow", "GET, POST");
            reply(exchange, 200, exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        });
    }

    public static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For this server, length 0 would mean a chunked body, so an empty reply is sent as -1,
        // meaning no body at all.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
