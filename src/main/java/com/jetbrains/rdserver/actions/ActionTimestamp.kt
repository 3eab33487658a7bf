/*
 * Holds one marker per thread, which code can read to tell whether it runs inside a client's
 * action flow.
 */
package com.jetbrains.rdserver.actions

/** Marks the thread that runs a client's action flow; the marker is null outside one. */
object ActionTimestamp {
  internal val flowMarker = ThreadLocal<Any?>()

  @JvmStatic
  fun getFlowMarker(): Any? = flowMarker.get()
}
