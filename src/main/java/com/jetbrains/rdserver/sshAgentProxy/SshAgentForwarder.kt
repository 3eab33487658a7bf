/*
 * Serves a local SSH agent endpoint (a Unix domain socket or a Windows named pipe) and answers
 * each agent request by calling the remote agent connection. A background thread opens the IPC,
 * signals start() through agentStarted, then accepts clients one at a time. Each client's
 * length-prefixed frames go to processIncomingMessage, which builds a reply in memory and writes
 * it back with its own length prefix. Closing the IPC, directly or on lifetime termination, ends
 * the accept loop, after which the thread closes and cleans up the IPC. Log and error texts are
 * fetched by index from a cached string table in the companion.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.annotations.TestOnly
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException
import kotlin.concurrent.thread

class SshAgentForwarder(
  val lifetime: Lifetime,
  private val sshRemoteAgentProxy: SshAgentConnection,
  private val ipcKeyToReuse: String?,
) {
  init {
    // Registered before any other member is initialized, so termination always closes the IPC even
    // if start() was never called. If a blocked accept then throws ClosedChannelException, the
    // loop ends through its catch branch.
    lifetime.onTermination { runCatching { close() }.getOrLogException(logger) }
  }

  /**
   * Created unstarted so that start() decides when it runs. As a daemon thread it does not keep
   * the JVM alive.
   */
  private val forwardingThread = thread(
    start = false,
    isDaemon = true,
    name = decryptString(2061206820 + 15316, -2061206820 - 29988, 137217676402866L.toInt()),
  ) {
    try {
      startForwarding()
    }
    catch (t: Throwable) {
      // Only failures that escape startForwarding itself reach this handler, because that method
      // already catches Throwable around its own work.
      logger.error(decryptString(-1453566300 - 64233, -1453566300 - 63627, 37188668193772L.toInt()), t)
    }
  }

  val ipcKey by lazy {
    // A key is reused only if no IPC with that key exists yet. Otherwise, and when no key is
    // given, a fresh one is generated.
    val suggestedIpcKey = ipcKeyToReuse?.takeIf { !ipcFactory.exists(it) }
    suggestedIpcKey ?: ipcFactory.generateKey()
  }

  private val agentIpc by lazy {
    // The IPC is built on first access, normally from the forwarding thread, which then opens it
    // in startForwarding.
    ipcFactory.create(ipcKey)
  }

  /**
   * Completed once, either when open succeeds or with the open failure, so that start() can wait
   * for the outcome.
   */
  private val agentStarted: CompletableDeferred<Unit> = CompletableDeferred()

  @get:TestOnly
  val sshAgentIpc: SshAgentIpc
    get() = agentIpc

  private fun startForwarding() {
    // Each method passes its own seed with every decryptString call. Selector, key and seed
    // together choose the table entry and its decoding key.
    val seed = 1134998453387L.toInt()
    var stoppedNormally = false
    try {
      try {
        agentIpc.open()
        // Completed only after a successful open, so a caller of start() can connect as soon as it
        // resumes.
        agentStarted.complete(Unit)
        logger.info(decryptString(1127070930 + 8174, -1127070930 - 4065, seed))
        // Clients are served one after another. The next accept happens only after the current
        // client's streams are fully processed and closed by use.
        while (lifetime.isAlive && agentIpc.isOpen) {
          try {
            agentIpc.accept().use { streams ->
              logger.info(decryptString(1127070930 + 8181, 1127070930 - 11523, seed))
              try {
                processAcceptedIPC(streams)
              }
              catch (cc: ClosedChannelException) {
                // Rethrown so that a closed IPC stops the whole accept loop. Any other per-client
                // error is only logged, and the loop keeps accepting.
                throw cc
              }
              catch (t: Throwable) {
                logger.error(decryptString(1127070930 + 8180, -1127070930 - -12933, seed), t)
              }
            }
          }
          catch (cce: ClosedChannelException) {
            logger.info(decryptString(1127070930 + 8179, 1127070930 + 13264, seed) + agentIpc.key +
                        decryptString(1127070930 + 8178, -1127070930 - -6121, seed) + cce.message)
            break
          }
        }
        // Reached only when the loop ends by lifetime death, a closed IPC or a
        // ClosedChannelException. An exception during open or accept skips it.
        stoppedNormally = true
      }
      catch (e: IOException) {
        // Completing exceptionally makes the pending await in start() throw the same failure. If
        // the deferred was already completed, this call has no effect.
        agentStarted.completeExceptionally(e)
        logger.error(decryptString(1127070930 + 8182, -1127070930 - -12798, seed), e)
      }
      catch (t: Throwable) {
        agentStarted.completeExceptionally(t)
        logger.error(decryptString(1127070930 + 8186, -1127070930 - 11507, seed), t)
      }
    }
    finally {
      // The normal shutdown and the failure shutdown log with different messages
      if (stoppedNormally) {
        // Both branches close and then clean up. A close failure is logged and does not prevent
        // cleanup.
        try {
          agentIpc.close()
        }
        catch (e: IOException) {
          logger.error(decryptString(1127070930 + 8185, 1127070930 - 6911, seed), e)
        }
        logger.trace(decryptString(1127070930 + 8184, -1127070930 - 1681, seed) + agentIpc.key)
        try {
          // Cleanup errors of any kind are only warned about, so the thread still finishes
          // quietly.
          agentIpc.cleanup()
        }
        catch (e: Throwable) {
          logger.warn(decryptString(1127070930 + 8183, -1127070930 - -7737, seed) + e.message)
        }
      }
      else {
        try {
          agentIpc.close()
        }
        catch (e: IOException) {
          logger.error(decryptString(1127070930 + 8189, 1127070930 + 8069, seed), e)
        }
        logger.trace(decryptString(1127070930 + 8188, 1127070930 + 4188, seed) + agentIpc.key)
        try {
          agentIpc.cleanup()
        }
        catch (e: Throwable) {
          logger.warn(decryptString(1127070930 + 8187, 1127070930 - 11207, seed) + e.message)
        }
      }
    }
  }

  private fun processAcceptedIPC(streams: SshAgentIpc.Streams) {
    val seed = 50510162407541L.toInt()
    DataInputStream(streams.inputStream).use { dataInputStream ->
      DataOutputStream(streams.outputStream).use { dataOutputStream ->
        while (true) {
          try {
            // The readInt is a 4-byte big-endian length, as used by the SSH agent wire format.
            // When the client disconnects between frames, this throws EOFException, which ends the
            // connection normally.
            val incomingMessageLength = dataInputStream.readInt() // length only
            if (logger.isTraceEnabled) {
              logger.trace(decryptString(1347006390 - 8073, 1347006390 + 4112, seed) + incomingMessageLength)
            }

            // If the stream ends early, readNBytes returns fewer bytes than requested. The short
            // body then makes the nested reads throw EOFException. A negative length makes
            // readNBytes throw, which is handled by the generic branch.
            val incomingMessageBytes = dataInputStream.readNBytes(incomingMessageLength) // without length
            // Each frame is parsed from its own byte buffer, so a handler cannot read past the
            // frame into the next message.
            DataInputStream(ByteArrayInputStream(incomingMessageBytes)).use { incomingMessageStream ->
              processIncomingMessage(incomingMessageStream, dataOutputStream)
            }
          }
          catch (eof: EOFException) {
            logger.info(decryptString(1347006390 - 8074, 1347006390 - 6865, seed))
            break
          }
          catch (cc: ClosedChannelException) {
            logger.info(decryptString(1347006390 - 8071, 1347006390 - 825, seed))
            throw cc
          }
          catch (t: Throwable) {
            logger.error(decryptString(1347006390 - 8072, 1347006390 - 9957, seed), t)
            // Any other error drops this client only. Control returns to the accept loop.
            break
          }
        }
      }
    }
  }

  private fun processIncomingMessage(incomingMessageStream: DataInputStream, dataOutputStream: DataOutputStream) {
    val seed = 80868202415456L.toInt()
    val command = incomingMessageStream.readByte()
    // The reply is assembled in memory first, because its total length must be written before its
    // bytes.
    val outputMessage = ByteArrayOutputStream()
    val outputStream = DataOutputStream(outputMessage)
    when (command) {
      SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION.value -> {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1736808570 - -15798, 1736808570 - 20434, seed))
        }
        val extensionMessage = incomingMessageStream.readUTF()
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1736808570 - -15799, -1736808570 - -30076, seed) + extensionMessage)
        }
        // Every extension request gets a bare failure reply. The extension name is read only for
        // tracing.
        outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
      }
      SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES.value -> {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1736808570 - -15800, 1736808570 - 18625, seed))
        }

        val identities = try {
          sshRemoteAgentProxy.requestIdentities(RequestIdentitiesArg(agentIpc.getRequesterProcessInfo()))
        } catch (e: Throwable) {
          logger.warn(decryptString(-1736808570 - -15801, -1736808570 - -21904, seed), e)
          // A failed remote lookup becomes an empty list, so the client gets an identities answer
          // with a count of zero instead of a dropped connection.
          listOf()
        }
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1736808570 - -15786, 1736808570 - 29874, seed))
        }
        outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value.toInt())
        outputStream.writeInt(identities.size)
        // Each identity is written as a 4-byte blob length, the blob, a 4-byte comment length and
        // the comment. For example, one identity with a 51-byte blob and a 10-byte comment gives a
        // body of 1+4+4+51+4+10 = 74 bytes.
        for ((privateKeyBlob, comment) in identities) {
          outputStream.writeInt(privateKeyBlob.size)
          outputStream.write(privateKeyBlob)
          outputStream.writeInt(comment.size)
          outputStream.write(comment)
        }
      }
      SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value -> {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1736808570 - -15787, -1736808570 + 38350, seed))
        }
        // The sign request body is read in order: key blob, data to sign, then a 4-byte flags
        // word. Each of the first two has a 4-byte length in front of it.
        val keyLength = incomingMessageStream.readInt()
        val keyBlob = incomingMessageStream.readNBytes(keyLength)
        val dataToSignLength = incomingMessageStream.readInt()
        val dataToSign = incomingMessageStream.readNBytes(dataToSignLength)
        val flags = incomingMessageStream.readInt()
        // An exception from sign is not caught here. It propagates to processAcceptedIPC, which
        // ends the connection.
        val signResult = sshRemoteAgentProxy.sign(SignRequestArg(keyBlob, dataToSign, flags.toUInt(), agentIpc.getRequesterProcessInfo(), null))
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1736808570 - -15788, -1736808570 - -29865, seed))
        }
        when (signResult) {
          is SuccessSignRequestResult -> {
            if (logger.isTraceEnabled) {
              logger.trace(decryptString(-1736808570 - -15789, -1736808570 - -9231, seed))
            }
            outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value.toInt())
            outputStream.writeInt(signResult.signature.size)
            outputStream.write(signResult.signature)
          }
          is FailureSignRequestResult -> {
            if (logger.isTraceEnabled) {
              logger.trace(decryptString(-1736808570 - -15790, 1736808570 - 17310, seed))
            }
            outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
          }
        }
      }
      else -> {
        // Unknown commands add nothing to the reply buffer, so the client receives a frame of
        // length 0 with no body.
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1736808570 - -15791, -1736808570 - -23986, seed) + command)
        }
      }
    }

    val outputBytes = outputMessage.toByteArray()
    // The length prefix counts only the reply bytes. In the identities example above, the prefix
    // written is 74.
    dataOutputStream.writeInt(outputBytes.size)
    dataOutputStream.write(outputBytes)
  }

  suspend fun start() {
    if (!forwardingThread.isAlive) {
      forwardingThread.start()
      // Suspends until the thread either opens the IPC or fails. In the failure case await
      // rethrows that failure.
      agentStarted.await()
    }
    else {
      // A second call while the thread runs is rejected here. After the thread has finished, the
      // call reaches Thread.start again, which Java rejects with IllegalThreadStateException.
      throw IllegalArgumentException(decryptString(-1942064190 - 16318, 1942064190 + 25436, 104047935624274L.toInt()))
    }
  }

  fun waitFor(timeoutMs: Long) {
    // A timeout of 0 waits until the thread ends, following Thread.join semantics.
    forwardingThread.join(timeoutMs)
  }

  val isAlive: Boolean
    get() = forwardingThread.isAlive

  @Throws(IOException::class)
  fun close() {
    agentIpc.close()
  }

  companion object {
    /**
     * These seven values are cycled by character position, index i % 7, in decodeStringSegment.
     */
    private val chunkKeyMasks = intArrayOf(14, 75, 71, 8, 68, 20, 22)

    /**
     * There are 256 entries, indexed by the low byte of an entry's first character in
     * decryptString.
     */
    private val stringShiftTable = intArrayOf(
      187, 84, 105, 149, 252, 236, 245, 239, 111, 10,
      192, 141, 134, 201, 131, 240, 197, 227, 161, 107,
      22, 206, 204, 57, 156, 199, 21, 31, 7, 87,
      51, 90, 26, 69, 229, 47, 215, 11, 189, 231,
      88, 112, 181, 174, 54, 34, 53, 24, 243, 255,
      173, 170, 8, 232, 18, 96, 82, 251, 190, 133,
      160, 60, 100, 221, 32, 125, 4, 95, 234, 154,
      12, 101, 30, 207, 145, 183, 106, 5, 110, 177,
      63, 254, 64, 178, 116, 16, 249, 222, 70, 238,
      179, 59, 20, 135, 44, 103, 121, 198, 196, 86,
      39, 214, 224, 33, 155, 74, 162, 164, 220, 13,
      52, 128, 68, 46, 83, 72, 76, 2, 67, 114,
      81, 137, 124, 143, 55, 89, 6, 40, 97, 109,
      168, 102, 209, 153, 241, 45, 108, 212, 191, 163,
      58, 118, 71, 104, 205, 50, 140, 194, 117, 184,
      28, 200, 61, 146, 120, 219, 94, 9, 246, 41,
      77, 172, 147, 186, 233, 237, 203, 138, 247, 211,
      62, 75, 152, 144, 217, 122, 235, 210, 43, 142,
      202, 130, 115, 151, 223, 98, 42, 80, 73, 119,
      225, 185, 171, 193, 166, 157, 35, 85, 175, 180,
      1, 188, 56, 126, 23, 176, 65, 148, 228, 17,
      27, 92, 0, 78, 195, 208, 36, 91, 19, 158,
      25, 159, 129, 248, 218, 123, 213, 99, 230, 182,
      48, 79, 250, 169, 38, 15, 132, 165, 49, 66,
      242, 37, 3, 226, 93, 127, 150, 136, 216, 244,
      139, 29, 14, 167, 113, 253,
    )

    /**
     * Companion properties initialize in declaration order. This table and the cache below must
     * exist before ipcFactory, whose error branch calls decryptString.
     */
    private val encryptedStrings: Array<String?> = decodeStringTable()

    /**
     * Each decoded entry is cached here by index after first use.
     */
    private val decryptedStrings = arrayOfNulls<String>(34)

    private val logger = Logger.getInstance(SshAgentForwarder::class.java)

    /**
     * The platform is chosen once, when the companion initializes. On a platform that is neither
     * Unix nor Windows, that initialization throws, and the class cannot be used.
     */
    val ipcFactory: SshAgentIpcFactory = when {
      SystemInfoRt.isUnix -> UnixDomainSocketAgentIpcFactory()
      SystemInfoRt.isWindows -> WindowsNamedPipeSshAgentIpcFactory()
      else -> throw IllegalStateException(decryptString(1116192120 - 8540, -1116192120 - 97, 45944381357173L.toInt()))
    }

    // Fills the string table from two encoded segments of length-prefixed chunks
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(34)
      val next = decodeStringSegment("", 8, 122, table, 0)
      decodeStringSegment("", 16, 28, table, next)
      return table
    }

    private fun decodeStringSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        val chars = data.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // Each character is XORed with the segment key mixed with the mask for its position.
          chars[i] = (chars[i].code xor (key xor chunkKeyMasks[i % 7])).toChar()
        }
        table[index++] = String(chars).intern()
        position += length
        if (position >= data.length) {
          return index
        }
        // The character that follows a chunk gives the next chunk's length. The increment at the
        // top of the loop then skips past that length character.
        length = data[position].code
      }
    }

    // Decodes the table entry picked by selector and seed once and caches it
    private fun decryptString(selector: Int, key: Int, seed: Int): String {
      // The result must fall within 0..33, the size of both tables. Any other index throws
      // ArrayIndexOutOfBoundsException.
      val index = (selector xor seed xor 0x2048) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = stringShiftTable[chars[0].code and 0xff]
        val mixedKey = key xor seed
        // Subtraction that goes below zero wraps into 0..255. For example, a low byte of 10 with a
        // shift of 30 gives -20, which becomes 236.
        var evenKey = (mixedKey and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key rotates right by 3 within 8 bits and is then XORed with the decoded
            // character, so each key depends on all earlier characters of the same parity. For
            // example, a key of 1 rotates to 32.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning lets repeated lookups return the same String instance.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
