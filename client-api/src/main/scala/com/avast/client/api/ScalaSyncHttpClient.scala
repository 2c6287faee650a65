/*
 * Wraps a Java SyncHttpClient in a ScalaSyncHttpClient by plain delegation. Each execute overload
 * calls the same overload on javaClient and returns its result as is, so results, blocking and
 * thrown exceptions are exactly those of the Java client. Setters forward to javaClient and return
 * the wrapper. All settings stay in the wrapped client, which the wrapper never copies.
 */
package com.avast.client.api

object ScalaSyncHttpClient {

  /**
   * ScalaSyncHttpClient is itself a SyncHttpClient, so apply can take another wrapper as
   * javaClient. Each such layer just adds one forwarding call.
   */
  def apply(javaClient: SyncHttpClient): ScalaSyncHttpClient = {
    new ScalaSyncHttpClient {
      // Unlike the asynchronous wrapper, nothing is converted here: the Java client's return value
      // is handed back unchanged.
      override def execute(url: String, data: com.google.protobuf.MessageLite) = javaClient.execute(url, data)

      override def execute(url: String, data: com.google.protobuf.MessageLite, chunked: Boolean, failureDetector: FailureDetector) =
        javaClient.execute(url, data, chunked, failureDetector)

      override def execute(url: String, data: com.google.protobuf.MessageLite, chunked: Boolean) = javaClient.execute(url, data, chunked)

      override def execute(url: String, data: java.io.InputStream) = javaClient.execute(url, data)

      override def execute(url: String, data: java.io.InputStream, chunked: Boolean) = javaClient.execute(url, data, chunked)

      override def execute(url: String, data: java.io.InputStream, chunked: Boolean, failureDetector: FailureDetector) =
        javaClient.execute(url, data, chunked, failureDetector)

      override def execute(url: String, data: Array[Byte]) = javaClient.execute(url, data)

      override def execute(url: String, data: Array[Byte], chunked: Boolean) = javaClient.execute(url, data, chunked)

      override def execute(url: String, data: Array[Byte], chunked: Boolean, failureDetector: FailureDetector) =
        javaClient.execute(url, data, chunked, failureDetector)

      override def execute(request: HttpRequest, failureDetector: FailureDetector) = javaClient.execute(request, failureDetector)

      override def execute(request: HttpRequest) = javaClient.execute(request)

      override def getDnsResolver = javaClient.getDnsResolver

      override def getRetryHandler = javaClient.getRetryHandler

      override def getClientMetrics = javaClient.getClientMetrics

      // Returning this, not javaClient, keeps the result typed as the wrapper while the state
      // change lands in the Java client.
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

      override def isClosed: Boolean = javaClient.isClosed

      // Closes the wrapped client itself, since the wrapper holds nothing else to release.
      override def close(): Unit = javaClient.close()
    }
  }
}

/**
 * Adds no members to SyncHttpClient, so any code that expects a SyncHttpClient accepts the
 * wrapper.
 */
trait ScalaSyncHttpClient extends SyncHttpClient
