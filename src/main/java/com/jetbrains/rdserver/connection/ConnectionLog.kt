/*
 * Gives the connection code one shared logger under the connection category.
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.diagnostic.Logger

/** The log of client connections. */
internal object ConnectionLog {
  private val LOG = Logger.getInstance("#com.jetbrains.rdserver.connection")

  fun getLogger(): Logger = LOG
}
