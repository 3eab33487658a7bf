// Stand-in for the host's archive writer.
package com.intellij.util.io

import java.io.Closeable
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

abstract class Compressor : Closeable {
  abstract fun addFile(entryName: String, content: ByteArray)

  /** Adds the files under [directory], named by their path in it. */
  fun addDirectory(directory: File) = directory.walkTopDown().filter { it.isFile }
    .forEach { addFile(it.relativeTo(directory).invariantSeparatorsPath, it.readBytes()) }

  class Zip(file: File) : Compressor() {
    private val out = ZipOutputStream(file.outputStream())

    override fun addFile(entryName: String, content: ByteArray) {
      out.putNextEntry(ZipEntry(entryName))
      out.write(content)
      out.closeEntry()
    }

    override fun close() = out.close()
  }
}
