/*
 * Declares timeout, delay and interval values, alongside setters that each take a Long duration.
 */
package com.jetbrains.rdserver.timing

import com.intellij.platform.split.connection.O.O.b
import com.intellij.platform.split.connection.O.O.n

interface TimingControl : b {

  val timeout: n
  val delay: n
  val interval: n

  fun setDelay(duration: Long)

  fun setTimeout(duration: Long)

  fun setInterval(duration: Long)
}
