/*
 * Drives the backend CEF resource handler against a local HTTP server on an ephemeral loopback
 * port. The server echoes method, X-Test header and body on /echo with 201, answers 302 on /moved
 * and 404 elsewhere, always adding a Location of /echo. fetch calls the handler in CEF's order,
 * processRequest, then getResponseHeaders, then readResponse until it returns false, and gives
 * back status, length and body.
 */
package com.jetbrains.rdserver.cef

import com.sun.net.httpserver.HttpServer
import org.cef.callback.CefCallback
import org.cef.misc.*
import org.cef.network.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.net.*

class BackendDefaultCefResourceHandlerTest {
  // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { ex ->
      val path = ex.requestURI.path
      // Only /echo has a body: a GET with X-Test hi gives GEThi, five bytes.
      val body = if (path != "/echo") ByteArray(0)
        else (ex.requestMethod + ex.requestHeaders.getFirst("X-Test")).toByteArray() + ex.requestBody.readBytes()
      ex.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
      ex.responseHeaders.add("Location", "/echo")
      // A response length of -1 tells HttpServer there is no body, which is how the 404 and 302
      // answers end empty.
      ex.sendResponseHeaders(mapOf("/echo" to 201, "/moved" to 302)[path] ?: 404, if (body.isEmpty()) -1 else body.size.toLong())
      ex.responseBody.use { it.write(body) }
    }
    start()
  }
  private val base = "http://127.0.0.1:${server.address.port}"
  private val callback = object : CefCallback { override fun Continue() {} ; override fun cancel() {} }

  @AfterEach fun stop() = server.stop(0)

  /** The response, its length and body, or null when the request could not be made. */
  private fun fetch(url: String, method: String = "GET", body: ByteArray? = null): Triple<InMemoryCefResponse, Int, String>? {
    val postData = body?.let { InMemoryCefPostData().apply { addElement(InMemoryCefPostDataElement(it)) } }
    val handler = BackendDefaultCefResourceHandler()
    if (!handler.processRequest(InMemoryCefRequest(url, method, mutableMapOf("X-Test" to "hi"), postData), callback)) return null
    val response = InMemoryCefResponse()
    val length = IntRef()
    handler.getResponseHeaders(response, length, StringRef())
    val out = ByteArrayOutputStream()
    // A 4-byte buffer forces several reads: the 13-byte POSThipayload arrives in chunks of 4, 4, 4
    // and 1.
    val buffer = ByteArray(4)
    val read = IntRef()
    while (handler.readResponse(buffer, buffer.size, read, callback)) out.write(buffer, 0, read.get())
    return Triple(response, length.get(), out.toString())
  }

  @Test
  fun `requests pass through with headers and body and come back with the server's answer`() {
    val (get, length, body) = fetch("$base/echo")!!
    // mimeType is the content type without its charset parameter, and length is the body's 5
    // bytes.
    assertEquals(listOf(201, 5, "text/plain", "GEThi"), listOf(get.status, length, get.mimeType, body))
    val (post, _, posted) = fetch("$base/echo", "POST", "payload".toByteArray())!!
    assertEquals("POSThipayload", posted)
    // The key is spelled Content-type because HttpServer's Headers stores names with only the
    // first letter upper-case.
    assertEquals("text/plain; charset=utf-8", post.headers["Content-type"])
  }

  @Test
  fun `errors, redirects, refused connections and early cancel`() {
    assertEquals(404 to "", fetch("$base/missing")!!.let { it.first.status to it.third })
    val moved = fetch("$base/moved")!!.first
    assertEquals(302 to "/echo", moved.status to moved.headers["Location"])
    // The port is bound and released at once, so a connection to it is refused.
    val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    // A refused connection makes processRequest return false, so fetch gives null.
    assertNull(fetch("http://127.0.0.1:$closedPort/echo", "POST", byteArrayOf(1)))
    // Cancel on a handler that never processed a request must not throw.
    assertDoesNotThrow { BackendDefaultCefResourceHandler().cancel() }
  }
}
