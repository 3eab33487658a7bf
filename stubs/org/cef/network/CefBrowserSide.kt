// Stand-in for the browser's own side of a resource request (request, response and post data objects, which
// the browser creates natively): plain in-memory objects.
package org.cef.network

import org.cef.handler.CefLoadHandler.ErrorCode
import java.util.Vector

class InMemoryCefRequest(private var url: String, private var method: String = "GET",
                         private val headers: MutableMap<String, String> = LinkedHashMap(),
                         private var postData: CefPostData? = null) : CefRequest() {
  override fun dispose() {}
  override fun getIdentifier() = 0L
  override fun isReadOnly() = false
  override fun getURL() = url
  override fun setURL(url: String) { this.url = url }
  override fun getMethod() = method
  override fun setMethod(method: String) { this.method = method }
  /**
   * The referrer is dropped, and the two getters below give null; CEF keeps the URL and policy
   * that were set.
   */
  override fun setReferrer(url: String?, policy: ReferrerPolicy?) {}
  override fun getReferrerURL(): String? = null
  override fun getReferrerPolicy(): ReferrerPolicy? = null
  override fun getPostData() = postData
  override fun setPostData(postData: CefPostData?) { this.postData = postData }
  override fun getHeaderByName(name: String) = headers[name]
  /**
   * The overwrite flag is ignored; CEF keeps an existing value when it is false.
   */
  override fun setHeaderByName(name: String, value: String, overwrite: Boolean) { headers[name] = value }
  override fun getHeaderMap(map: MutableMap<String, String>) { map.putAll(headers) }
  override fun setHeaderMap(map: Map<String, String>) { headers.putAll(map) }
  override fun set(url: String, method: String, postData: CefPostData?, headers: Map<String, String>) {
    this.url = url; this.method = method; this.postData = postData; setHeaderMap(headers)
  }
  override fun getFlags() = 0
  /**
   * The flags are dropped and getFlags stays 0; CEF stores them.
   */
  override fun setFlags(flags: Int) {}
  override fun getFirstPartyForCookies(): String? = null
  override fun setFirstPartyForCookies(url: String?) {}
  override fun getResourceType(): ResourceType? = null
  override fun getTransitionType(): TransitionType? = null
}

class InMemoryCefResponse : CefResponse() {
  val headers = LinkedHashMap<String, String>()
  private var status = 0
  private var mimeType: String? = null
  override fun dispose() {}
  override fun isReadOnly() = false
  override fun getError() = ErrorCode.ERR_NONE
  /**
   * The error is dropped and getError stays ERR_NONE; CEF stores it.
   */
  override fun setError(error: ErrorCode) {}
  override fun getStatus() = status
  override fun setStatus(status: Int) { this.status = status }
  override fun getStatusText(): String? = null
  override fun setStatusText(statusText: String?) {}
  override fun getMimeType() = mimeType
  override fun setMimeType(mimeType: String?) { this.mimeType = mimeType }
  override fun getHeaderByName(name: String) = headers[name]
  /**
   * The overwrite flag is ignored here too.
   */
  override fun setHeaderByName(name: String, value: String, overwrite: Boolean) { headers[name] = value }
  override fun getHeaderMap(map: MutableMap<String, String>) { map.putAll(headers) }
  override fun setHeaderMap(map: Map<String, String>) { headers.putAll(map) }
}

class InMemoryCefPostData : CefPostData() {
  private val elements = ArrayList<CefPostDataElement>()
  override fun dispose() {}
  override fun isReadOnly() = false
  override fun getElementCount() = elements.size
  override fun getElements(out: Vector<CefPostDataElement>) { out.addAll(elements) }
  override fun removeElement(element: CefPostDataElement) = elements.remove(element)
  override fun addElement(element: CefPostDataElement) = elements.add(element)
  override fun removeElements() = elements.clear()
}

/** A post data element holding bytes. */
class InMemoryCefPostDataElement(private var bytes: ByteArray) : CefPostDataElement() {
  override fun dispose() {}
  override fun isReadOnly() = false
  override fun setToEmpty() { bytes = ByteArray(0) }
  /**
   * This always throws, where CEF makes the element refer to the file.
   */
  override fun setToFile(fileName: String) = throw UnsupportedOperationException()
  override fun setToBytes(size: Int, bytes: ByteArray) { this.bytes = bytes.copyOf(size) }
  override fun getType() = if (bytes.isEmpty()) Type.PDE_TYPE_EMPTY else Type.PDE_TYPE_BYTES
  override fun getFile(): String? = null
  override fun getBytesCount() = bytes.size
  override fun getBytes(size: Int, out: ByteArray) = minOf(size, bytes.size).also { bytes.copyInto(out, 0, 0, it) }
}
