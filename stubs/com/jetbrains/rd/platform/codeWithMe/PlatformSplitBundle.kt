// Stand-in for the platform's message bundle; its texts are not available here, so a message is its key.
package com.jetbrains.rd.platform.codeWithMe

object PlatformSplitBundle {
  /**
   * The params are ignored, so any placeholders in the key come back unfilled, unlike a real
   * message bundle, which formats them into the looked-up text.
   */
  @JvmStatic fun message(key: String, vararg params: Any?): String = key
}
