/*
 * An endpoint is used in order: open, then repeated accept calls for connections, then close to
 * stop it, and cleanup to remove what open left behind.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequesterProcessInfo
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** The local endpoint where SSH clients reach the forwarded agent, named by [key]. */
interface SshAgentIpc {
  val key: String
  val isOpen: Boolean

  /**
   * Must precede accept; an implementation may throw when it cannot serve the endpoint.
   */
  fun open()

  /** Waits for the next connection; throws a ClosedChannelException once closed. */
  fun accept(): Streams

  fun close()

  /** Removes what [open] left behind. */
  fun cleanup()

  /** Who made the connection accepted last, if known. */
  fun getRequesterProcessInfo(): RequesterProcessInfo?

  interface Streams : Closeable {
    val inputStream: InputStream
    val outputStream: OutputStream
  }
}
