// Stand-in for the host's paths: the log folder is the "rdserver.log.path" system property, else one under the temp dir.
package com.intellij.openapi.application

import java.io.File

object PathManager {
  /**
   * The platform reads idea.log.path instead, else a folder under its system path.
   */
  @JvmStatic fun getLogPath(): String =
    System.getProperty("rdserver.log.path") ?: File(System.getProperty("java.io.tmpdir"), "rdserver-host/log").path
}
