// Stand-in for the host platform's Cancellation: sections that cancellation does not interrupt.
package com.intellij.openapi.progress

object Cancellation {
  /**
   * Does nothing here, unlike the platform, which blocks cancellation until closed.
   */
  @JvmStatic fun withNonCancelableSection(): AutoCloseable = AutoCloseable {}
}
