package com.avast.client.example;

import com.avast.client.ClientBuilder;
import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.defaultimpl.DefaultHttpRequest;

import java.nio.charset.StandardCharsets;

/**
 * Sends a GET and a POST to the URL given on the command line, once through a sync client and
 * once through an async one, and prints each status and body.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        final String url = args.length > 0 ? args[0] : "http://127.0.0.1:8000/";
        final byte[] payload = "hello".getBytes(StandardCharsets.UTF_8);

        try (SyncHttpClient sync = ClientBuilder.createSync().build()) {
            print("sync GET", sync.execute(DefaultHttpRequest.get(url)));
            print("sync POST", sync.execute(url, payload));
        }
        try (AsyncHttpClient async = ClientBuilder.createAsync().build()) {
            print("async GET", async.execute(DefaultHttpRequest.get(url)).get());
            print("async POST", async.execute(url, payload).get());
        }
    }

    private static void print(String what, HttpResponse response) {
        System.out.println(what + ": " + response.getStatusCode());
        System.out.println(new String(response.getPayload(), StandardCharsets.UTF_8));
    }
}
