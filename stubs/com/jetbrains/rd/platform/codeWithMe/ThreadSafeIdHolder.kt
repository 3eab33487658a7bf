// Stand-in for the platform's project service that gives each object (by equality) a stable numeric id.
package com.jetbrains.rd.platform.codeWithMe

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ThreadSafeIdHolder {
  private val ids = ConcurrentHashMap<Any, Int>()
  private val next = AtomicInteger()

  fun getId(value: Any): Int = ids.computeIfAbsent(value) { next.incrementAndGet() }
}
