// Stand-in for the host platform's SystemInfoRt: the operating system the JVM runs on.
package com.intellij.openapi.util

object SystemInfoRt {
  private val osName = System.getProperty("os.name").lowercase()
  @JvmField val isWindows = osName.startsWith("windows")
  @JvmField val isUnix = !isWindows
}
