// Stand-in for the host's registry: named settings a test or run may set; unset keys are false or empty.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val values = ConcurrentHashMap<String, String>()

  /**
   * The platform throws for an undefined key, but this stub never does.
   */
  @JvmStatic fun `is`(key: String): Boolean = values[key].toBoolean()
  @JvmStatic fun stringValue(key: String): String = values[key] ?: ""
  @JvmStatic fun setValue(key: String, value: String) { values[key] = value }
}
