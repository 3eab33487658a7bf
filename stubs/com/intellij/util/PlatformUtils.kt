// Stand-in for the host's product identity checks; this host is none of the products asked about.
package com.intellij.util

object PlatformUtils {
  @JvmStatic fun isCLion(): Boolean = false
  @JvmStatic fun isAppCode(): Boolean = false
}
