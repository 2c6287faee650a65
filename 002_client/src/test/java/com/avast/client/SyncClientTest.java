package com.avast.client;

import com.avast.client.api.HttpResponse;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.defaultimpl.DefaultHttpRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SyncClientTest {

    private HttpServer server;
    private String url;

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Allow", "GET, POST");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void getAndPostReturnStatusBodyAndHeaders() throws Exception {
        try (SyncHttpClient client = ClientBuilder.createSync().build()) {
            HttpResponse get = client.execute(DefaultHttpRequest.get(url));
            assertEquals(200, get.getStatusCode());
            assertEquals("GET:", new String(get.getPayload(), StandardCharsets.UTF_8));
            assertEquals("GET, POST", get.getHeaders().get("Allow"));

            HttpResponse post = client.execute(url, "data".getBytes(StandardCharsets.UTF_8));
            assertEquals("POST:data", new String(post.getPayload(), StandardCharsets.UTF_8));
        }
    }
}
