/*
 * Adapts a Java asynchronous HTTP client to a Scala API whose calls return
 * scala.concurrent.Future. The companion's apply builds an anonymous ScalaAsyncHttpClient that
 * keeps no state of its own. Each request overload hands its arguments unchanged to the wrapped
 * javaClient and passes the listenable future it gets back through
 * FutureUtils.javaListenableToScalaFuture. Headers, retries, allowed status codes and failure
 * detectors live only in the wrapped client, so a change made through either object is seen
 * through the other. Closing the wrapper closes the Java client.
 */
package com.avast.client.api

import java.util.concurrent.Executor

import com.avast.client.api.exceptions.ClientException
import com.avast.utils.FutureUtils

import scala.concurrent.Future
import com.google.protobuf.MessageLite

object ScalaAsyncHttpClient {

  /**
   * The wrapper holds only a reference to javaClient and never copies it. Calling apply twice on
   * one client yields two views of the same underlying client.
   */
  def apply(javaClient: AsyncHttpClient): ScalaAsyncHttpClient = {
    new ScalaAsyncHttpClient {

      // An exception thrown synchronously by javaClient.execute reaches the caller directly rather
      // than as a failed Future. This is because the Java call is evaluated before its result is
      // passed to the conversion.
      override def execute(request: HttpRequest, handler: AsyncHandler): Future[HttpResponse] =
        FutureUtils.javaListenableToScalaFuture(javaClient.execute(request, handler))

      override def execute(request: HttpRequest, handler: AsyncHandler, chainedFailureDetector: FailureDetector): Future[HttpResponse] =
        FutureUtils.javaListenableToScalaFuture(javaClient.execute(request, handler, chainedFailureDetector))

      override def execute(url: String, data: MessageLite) = FutureUtils.javaListenableToScalaFuture(javaClient.execute(url, data))

      override def execute(url: String, data: MessageLite, chunked: Boolean, failureDetector: FailureDetector) =
        FutureUtils.javaListenableToScalaFuture(javaClient.execute(url, data, chunked, failureDetector))

      override def execute(url: String, data: MessageLite, chunked: Boolean) =
        FutureUtils.javaListenableToScalaFuture(javaClient.execute(url, data, chunked))

      override def execute(url: String, data: java.io.InputStream) = FutureUtils.javaListenableToScalaFuture(javaClient.execute(url, data))

      override def execute(url: String, data: java.io.InputStream, chunked: Boolean) =
        FutureUtils.javaListenableToScalaFuture(javaClient.execute(url, data, chunked))

      override def execute(url: String, data: java.io.InputStream, chunked: Boolean, failureDetector: FailureDetector) =
        FutureUtils.javaListenableToScalaFuture(javaClient.execute(url, data, chunked, failureDetector))

      override def execute(url: String, data: Array[Byte]) = FutureUtils.javaListenableToScalaFuture(javaClient.execute(url, data))

      override def execute(url: String, data: Array[Byte], chunked: Boolean) =
        FutureUtils.javaListenableToScalaFuture(javaClient.execute(url, data, chunked))

      override def execute(url: String, data: Array[Byte], chunked: Boolean, failureDetector: FailureDetector) =
        FutureUtils.javaListenableToScalaFuture(javaClient.execute(url, data, chunked, failureDetector))

      override def execute(request: HttpRequest, failureDetector: FailureDetector) =
        FutureUtils.javaListenableToScalaFuture(javaClient.execute(request, failureDetector))

      override def execute(request: HttpRequest) = FutureUtils.javaListenableToScalaFuture(javaClient.execute(request))

      override def getDnsResolver = javaClient.getDnsResolver

      override def getRetryHandler = javaClient.getRetryHandler

      override def getClientMetrics = javaClient.getClientMetrics

      // Each mutator forwards to javaClient and then returns this. Here this is the Scala wrapper
      // rather than the Java client, so chained calls keep the ScalaAsyncHttpClient type and its
      // Future-returning execute overloads.
      override def allowStatusCodeChecking(allow: Boolean) = { javaClient.allowStatusCodeChecking(allow); this }

      override def getAllowedStatusCodes = javaClient.getAllowedStatusCodes

      override def allowStatusCode(statusCode: Int) = { javaClient.allowStatusCode(statusCode); this }

      override def disallowStatusCode(statusCode: Int) = { javaClient.disallowStatusCode(statusCode); this }

      override def addGlobalHeader(name: String, value: String) = { javaClient.addGlobalHeader(name, value); this }

      override def removeGlobalHeader(name: String) = { javaClient.removeGlobalHeader(name); this }

      override def getGlobalHeaders = javaClient.getGlobalHeaders

      override def setRetryHandler(retryHandler: RetryHandler) = { javaClient.setRetryHandler(retryHandler); this }

      override def setRetries(retries: Int) = { javaClient.setRetries(retries); this }

      override def getRetries = javaClient.getRetries

      override def setFailureDetector(failureDetector: FailureDetector) = { javaClient.setFailureDetector(failureDetector); this }

      override def getFailureDetector = javaClient.getFailureDetector

      override def getDefaultCallbackExecutor: Executor = javaClient.getDefaultCallbackExecutor

      override def isClosed: Boolean = javaClient.isClosed

      // This shuts down the wrapped client itself, not just the wrapper, since the wrapper holds
      // nothing else to release.
      override def close(): Unit = javaClient.close()
    }
  }
}

/**
 * Fixes the inherited HttpClient result type to Future[HttpResponse]. It adds two overloads that
 * also take an AsyncHandler, one of them with a chained FailureDetector.
 */
trait ScalaAsyncHttpClient extends HttpClient[Future[HttpResponse]] {
  @throws[ClientException]
  def execute(request: HttpRequest, handler: AsyncHandler, chainedFailureDetector: FailureDetector): Future[HttpResponse]

  @throws[ClientException]
  def execute(request: HttpRequest, handler: AsyncHandler): Future[HttpResponse]

  def getDefaultCallbackExecutor: Executor
}
