/*
 * Tests UnixDomainSocketAgentIpcFactory. A generated key is a socket path, open makes it exist,
 * and accept yields a stream pair for one connected client. close followed by cleanup removes the
 * socket, so the key can be served again. cleanup leaves the key's parent directory, which each
 * test deletes itself.
 */
package com.jetbrains.rdserver.sshAgentProxy

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.AsynchronousCloseException
import java.nio.channels.ClosedChannelException
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class UnixDomainSocketAgentIpcTest {
  private val factory = UnixDomainSocketAgentIpcFactory()

  @Test
  fun `serves a connection both ways on a socket that cleanup removes`() {
    val key = factory.generateKey()
    assertFalse(factory.exists(key))
    val ipc = factory.create(key)
    ipc.open()
    assertTrue(ipc.isOpen)
    assertTrue(factory.exists(key))

    // The client connects before accept is called; the pending connection waits in the listening
    // socket's backlog.
    SocketChannel.open(UnixDomainSocketAddress.of(key)).use { client ->
      ipc.accept().use { streams ->
        client.write(ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 11)))
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 11), streams.inputStream.readNBytes(5))
        streams.outputStream.write(byteArrayOf(0, 0, 0, 1, 5))
        val answer = ByteBuffer.allocate(5)
        // One read may return fewer bytes than asked, so reading repeats until all five have
        // arrived.
        while (answer.hasRemaining()) client.read(answer)
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 5), answer.array())
      }
      // Client and server run in this same process, so the requester is expected to be the current
      // user.
      assertEquals(System.getProperty("user.name"), ipc.getRequesterProcessInfo()?.user)
    }

    ipc.close()
    assertFalse(ipc.isOpen)
    assertThrows<ClosedChannelException> { ipc.accept() }
    ipc.cleanup()
    assertFalse(factory.exists(key))

    // the freed key can be served again
    factory.create(key).apply { open(); assertTrue(factory.exists(key)); close(); cleanup() }
    // Files.delete throws on a non-empty directory, so this also shows cleanup left no socket file
    // behind.
    Files.delete(Path.of(key).parent)
  }

  @Test
  fun `closing stops a waiting accept with a closed-channel error`() {
    val key = factory.generateKey()
    val ipc = factory.create(key).apply { open() }
    val waiting = CompletableFuture<Throwable?>()
    val thread = Thread { waiting.complete(runCatching { ipc.accept() }.exceptionOrNull()) }.apply { start() }
    // Spins until the thread is blocked inside the JDK's socket accept, so close meets a waiting
    // accept instead of racing ahead of it.
    while (thread.stackTrace.none { it.className.startsWith("sun.nio.ch") && it.methodName == "accept" }) Thread.onSpinWait()
    ipc.close()
    // AsynchronousCloseException is the ClosedChannelException subclass thrown to a thread blocked
    // in I/O when another thread closes the channel.
    assertTrue(waiting.get(10, TimeUnit.SECONDS) is AsynchronousCloseException)
    ipc.cleanup()
    Files.delete(Path.of(key).parent)
  }
}
