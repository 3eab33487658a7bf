/*
 * Each key is the agent.sock path inside a fresh temporary directory. The endpoint binds a
 * UNIX-family ServerSocketChannel to that path, and every accept records the peer's user name from
 * SO_PEERCRED for getRequesterProcessInfo.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequesterProcessInfo
import jdk.net.ExtendedSocketOptions
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.Path

/** Agent endpoints as Unix domain sockets: a key is the socket's path in a temporary folder of its own. */
class UnixDomainSocketAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = Files.exists(Path.of(key))

  /**
   * createTempDirectory makes a new directory on each call, so two keys never share a path; open
   * creates the socket file later.
   */
  override fun generateKey(): String = Files.createTempDirectory("ssh-agent").resolve("agent.sock").toString()

  override fun create(key: String): SshAgentIpc = UnixDomainSocketAgentIpc(key)
}

private class UnixDomainSocketAgentIpc(override val key: String) : SshAgentIpc {
  /**
   * Volatile because accept may block on one thread while close or isOpen run on another.
   */
  @Volatile private var server: ServerSocketChannel? = null
  @Volatile private var requester: RequesterProcessInfo? = null

  override val isOpen: Boolean get() = server?.isOpen == true

  override fun open() {
    // Binding fails when a file already exists at the path, so a leftover socket must be removed
    // by cleanup first.
    server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(key))
  }

  override fun accept(): SshAgentIpc.Streams {
    val channel = checkNotNull(server) { "not open: $key" }.accept()
    // Overwritten on every accept, so it describes only the latest connection.
    requester = RequesterProcessInfo(channel.getOption(ExtendedSocketOptions.SO_PEERCRED).user().name)
    return object : SshAgentIpc.Streams {
      override val inputStream = Channels.newInputStream(channel)
      override val outputStream = Channels.newOutputStream(channel)
      override fun close() = channel.close()
    }
  }

  override fun close() {
    server?.close()
  }

  override fun cleanup() {
    Files.deleteIfExists(Path.of(key))
  }

  override fun getRequesterProcessInfo(): RequesterProcessInfo? = requester
}
