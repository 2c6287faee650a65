/*
 * Checks that Scala clients from both the sync and async builders get a reply from an echo server,
 * then closes them all.
 */
package com.avast.client

import java.nio.charset.StandardCharsets.UTF_8

import com.avast.client.api.defaultimpl.DefaultHttpRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class ScalaClientTest {

  @Test
  def scalaClientsOfBothBuildersGetTheReply(): Unit = {
    val server = TestServer.echo()
    val sync = ClientBuilder.createSync().buildForScala()
    val async = ClientBuilder.createAsync().buildForScala()
    try {
      // The expected reply is the method name, a colon, then the body, which is empty for this
      // GET.
      assertEquals("GET:", new String(sync.execute(DefaultHttpRequest.get(server.url("/"))).getPayload, UTF_8))
      // Await.result waits up to five seconds for the future, and a slower reply fails the test.
      assertEquals("POST:data", new String(Await.result(async.execute(server.url("/"), "data".getBytes(UTF_8)), 5.seconds).getPayload, UTF_8))
    } finally {
      // Closing in finally frees both clients and the server even when an assertion fails.
      sync.close()
      async.close()
      server.close()
    }
  }
}
