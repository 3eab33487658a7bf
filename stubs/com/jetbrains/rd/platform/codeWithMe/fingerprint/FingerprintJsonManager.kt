// Stand-in for the platform's project fingerprints: one a line in a file under the log folder's parent,
// created with a random fingerprint when asked to.
package com.jetbrains.rd.platform.codeWithMe.fingerprint

import com.intellij.openapi.application.PathManager
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.writeText

class FingerprintJsonManager {
  class Fingerprint(val fingerprint: String)

  fun getProjectFingerprintFilePath(): Path = Path.of(PathManager.getLogPath()).resolveSibling("fingerprints")

  fun getFingerprints(path: Path, createIfMissing: Boolean): List<Fingerprint> {
    if (!path.exists() && createIfMissing) path.also { it.parent.createDirectories() }.writeText(UUID.randomUUID().toString())
    return if (path.exists()) path.readLines().filter { it.isNotBlank() }.map(::Fingerprint) else emptyList()
  }
}
