// Stand-in for the host platform's virtual file: a file or folder on the local disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

/**
 * Unlike the platform's abstract VirtualFile, this one is concrete and reads the local disk
 * directly on each call.
 */
open class VirtualFile(val nioPath: Path) {
  constructor(path: String) : this(Path.of(path))

  val path: String get() = nioPath.toString().replace('\\', '/')
  val name: String get() = nioPath.fileName?.toString() ?: path
  val url: String get() = "file://$path"
  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  val isDirectory: Boolean get() = Files.isDirectory(nioPath)
  val isValid: Boolean get() = Files.exists(nioPath)
  val parent: VirtualFile? get() = nioPath.parent?.let(::VirtualFile)

  fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

  override fun equals(other: Any?) = other is VirtualFile && other.nioPath == nioPath
  override fun hashCode() = nioPath.hashCode()
  override fun toString() = url
}
