package com.avast.client;

import com.avast.client.api.HttpResponse;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.defaultimpl.DefaultHttpRequest;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SyncClientTest {

    @Test
    void getAndPostReturnStatusBodyAndHeaders() throws Exception {
        try (TestServer server = TestServer.echo(); SyncHttpClient client = ClientBuilder.createSync().build()) {
            HttpResponse get = client.execute(DefaultHttpRequest.get(server.url("/echo")));
            assertEquals(200, get.getStatusCode());
            assertEquals("GET:", new String(get.getPayload(), StandardCharsets.UTF_8));
            assertEquals("GET, POST", get.getHeaders().get("Allow"));

            HttpResponse post = client.execute(server.url("/echo"), "data".getBytes(StandardCharsets.UTF_8));
            assertEquals("POST:data", new String(post.getPayload(), StandardCharsets.UTF_8));
        }
    }
}
