// Stand-in for the transport library's timing settings (obfuscated names kept).
package com.intellij.platform.split.connection.O.O

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** A timing value, in milliseconds. */
class n(val millis: Long)

/** A timing control: [f] is its timeout. */
interface b {
  fun f(): Duration
}

/** The transport's timings; [f] is the instance, [W] the control of one connection attempt. */
class F {
  @Volatile var connectTimeout: Duration = 30.seconds

  fun W(): b = object : b {
    override fun f() = connectTimeout
  }

  companion object {
    val f = F()
  }
}
