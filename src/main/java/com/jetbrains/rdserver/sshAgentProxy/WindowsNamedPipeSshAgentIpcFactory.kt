/*
 * Keys are pipe names in the local pipe namespace, made unique by a random UUID. The endpoint
 * never opens: open throws IOException, accept throws ClosedChannelException, and isOpen stays
 * false.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequesterProcessInfo
import java.io.File
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.UUID

/** Agent endpoints as Windows named pipes; the JDK cannot serve a pipe, so opening one fails. */
class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  /**
   * Checks the key through File, the same way as a file path.
   */
  override fun exists(key: String): Boolean = File(key).exists()

  override fun generateKey(): String = "\\\\.\\pipe\\ssh-agent-${UUID.randomUUID()}"

  override fun create(key: String): SshAgentIpc = object : SshAgentIpc {
    override val key = key
    override val isOpen = false
    override fun open() = throw IOException("Serving a named pipe is not supported: $key")
    override fun accept() = throw ClosedChannelException()
    override fun close() {}
    override fun cleanup() {}
    override fun getRequesterProcessInfo(): RequesterProcessInfo? = null
  }
}
