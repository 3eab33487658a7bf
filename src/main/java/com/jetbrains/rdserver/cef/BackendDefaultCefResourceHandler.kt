/*
 * Serves a browser resource request by opening a URL connection to the request's URL and copying
 * its headers onto it, plus the method and any body for HTTP, with redirects not followed. All
 * callbacks share one connection field, so processRequest must run first. getResponseHeaders then
 * copies the headers, status, MIME type and length, readResponse streams the body in chunks, and
 * cancel closes the input stream.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

private val LOG = logger<BackendDefaultCefResourceHandler>()

@Obfuscate
class BackendDefaultCefResourceHandler : CefResourceHandler {
  // Set only in processRequest; the other overrides read it, so calling them first fails on an
  // uninitialized lateinit.
  private lateinit var connection: URLConnection

  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    try {
      connection = URL(request.url).openConnection()
      val headerMap = HashMap<String, String>()
      request.getHeaderMap(headerMap)
      headerMap.forEach {
        connection.setRequestProperty(it.key, it.value)
      }

      val urlConnection = connection
      if (urlConnection is HttpURLConnection) {
        // Redirect responses come back as they are instead of being followed by the connection.
        urlConnection.instanceFollowRedirects = false
        urlConnection.requestMethod = request.method

        // The body is written only when the request carries post data.
        request.postData.asByteArray()?.let { bytes ->
          urlConnection.doOutput = true
          urlConnection.outputStream.buffered().use { stream ->
            stream.write(bytes)
          }
        }
      }
    }
    catch (e: IOException) {
      LOG.debug("processRequest error: ${request.url}", e)
      // Returning false tells CEF the request was not handled.
      return false
    }

    callback.Continue()
    return true
  }

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
    connection.headerFields.forEach { field ->
      field.key?.let { name -> response.setHeaderByName(name, field.value.joinToString(), true) }
    }

    // Non-HTTP connections report 200, and an HTTP status that cannot be read becomes -1.
    val status = (connection as? HttpURLConnection)?.let { httpConnection ->
      try {
        httpConnection.responseCode
      }
      catch (e: IOException) {
        LOG.debug("getResponseCode error", e)
        -1
      }
    }
    ?: HttpURLConnection.HTTP_OK
    response.status = status

    // For example "text/html; charset=UTF-8" becomes "text/html"; a missing content type gives
    // null.
    response.mimeType = connection.contentType?.substringBefore(';')
    responseLength.set(connection.contentLength)
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    // For HTTP, the error stream is used when present, otherwise the normal input stream; each
    // call reads at most bytesToRead bytes.
    val read = try {
      ((connection as? HttpURLConnection)?.errorStream ?: connection.getInputStream()).read(dataOut, 0, bytesToRead)
    }
    catch (e: IOException) {
      LOG.debug("readResponse error", e)
      -1
    }

    // A result of 0 or -1 (end of data or an error) returns false, which ends the response.
    if (read > 0) {
      bytesRead.set(read)
      return true
    }

    return false
  }

  override fun cancel() {
    // Nothing to close if no request has been processed yet
    if (!::connection.isInitialized) return
    try {
      connection.getInputStream().close()
    }
    catch (ignored: IOException) {
    }
  }
}
