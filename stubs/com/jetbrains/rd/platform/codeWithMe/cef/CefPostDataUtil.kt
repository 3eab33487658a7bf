// Stand-in for the platform's helper that reads a browser request's posted body: its elements' bytes in order.
package com.jetbrains.rd.platform.codeWithMe.cef

import org.cef.network.CefPostData
import org.cef.network.CefPostDataElement
import java.util.Vector

fun CefPostData?.asByteArray(): ByteArray? {
  if (this == null || elementCount == 0) return null
  val elements = Vector<CefPostDataElement>().also { getElements(it) }
  return elements.fold(ByteArray(0)) { acc, e -> acc + ByteArray(e.bytesCount).also { e.getBytes(it.size, it) } }
}
