// Stand-in for the host's run mode: this host serves remote clients.
package com.intellij.idea

object AppMode {
  /**
   * Fixed true, while the platform checks its launch mode.
   */
  @JvmStatic fun isRemoteDevHost(): Boolean = true
}
