/*
 * Runs the startup steps that bring a new client session up for a project, all inside one
 * telemetry span. The client session is opened on the EDT, protocol message delivery starts, the
 * solution is delivered on the EDT, project services are preloaded, and the project session is
 * loaded on the EDT, strictly in that order. Span events mark progress between steps. Failures
 * other than cancellation mark the span as an error, and the span is ended on every exit path. The
 * companion object supplies the span and event names through decodeString, which decodes entries
 * from tables unpacked in its init block and caches each result.
 */
package com.jetbrains.rdserver.connection

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import io.opentelemetry.api.trace.StatusCode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A class responsible for starting new session and setting things up
 */

internal class SessionStartup(
  private val appSession: RemoteAppSessionImpl,
  private val listenerManager: PerClientProtocolExtListenerManager,
  private val projectSession: RemoteProjectSessionImpl,
  private val solution: Solution,
  private val clientListener: RemoteClientSessionListener,
  private val lifetime: LifetimeDefinition,
) {
  /**
   * run is an extension on CoroutineScope so that its receiver, not the EDT context, can be passed
   * to preloadServices as this@run.
   */
  suspend fun CoroutineScope.run() {
    // Passed as the third argument to every decodeString call; only its low 32 bits are used,
    // through toInt.
    val stringKey = 634498238671L
    // The span starts here and is ended only in the finally block, so every exit path closes it.
    val span = TelemetryManager.getTracer(RDCT).spanBuilder(
      decodeString(
        1156954890 - 25917,
        -1156954890 - -21973,
        stringKey.toInt()
      )
    ).startSpan()
    try {
      // The scope returned by makeCurrent is closed by use, so the span is current only for the
      // steps inside this block.
      span.makeCurrent().use {
        // ModalityState.any lets this work run on the EDT even while a modal dialog is open, and
        // the client id element ties it to this client.
        withContext(Dispatchers.EDT + appSession.clientId.asContextElement() + ModalityState.any().asContextElement()) {

          openClientSession(clientListener, lifetime, projectSession)
        }

        span.addEvent(
          decodeString(
            1156954890 - 25921,
            1156954890 - 18838,
            stringKey.toInt()
          )
        )

        // Message delivery does not begin until openClientSession has returned.
        listenerManager.startDeliveringMessages(projectSession, solution)

        // Unlike the other two EDT blocks, this one adds no client id element.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          deliverSolution(solution)
        }
        span.addEvent(
          decodeString(
            1156954890 - 25919,
            1156954890 - (-28850).toChar().code,
            stringKey.toInt()
          )
        )
        projectSession.preloadServices(this@run)
        withContext(Dispatchers.EDT + appSession.clientId.asContextElement() + ModalityState.any().asContextElement()) {

          loadProjectSession(clientListener, lifetime, projectSession, solution)
        }
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown before the generic catch, so a cancelled startup does not mark
      // the span as an error.
      throw e
    }
    catch (e: Throwable) {
      // Any other failure marks the span as an error and then propagates to the caller.
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }
  }

  companion object {
    /**
     * Per-position key for the init loop, cycled through with j % 7.
     */
    private val TABLE = intArrayOf(63, 119, 71, 21, 115, 30, 53)

    // Maps the first character of an encoded entry to its key offset
    private val BYTE_TABLE = intArrayOf(
      158, 63, 65, 7, 223, 115, 28, 246, 21, 215,
      88, 119, 200, 186, 224, 146, 51, 201, 199, 122,
      168, 157, 71, 55, 167, 70, 107, 19, 27, 171,
      205, 45, 0, 180, 11, 83, 38, 90, 150, 9,
      30, 112, 189, 125, 188, 243, 184, 177, 42, 120,
      153, 255, 56, 148, 73, 123, 68, 162, 57, 211,
      154, 134, 67, 183, 102, 39, 75, 50, 76, 166,
      204, 60, 181, 178, 16, 226, 37, 173, 135, 18,
      4, 231, 127, 197, 31, 217, 95, 121, 206, 23,
      129, 126, 20, 234, 93, 97, 193, 165, 41, 149,
      66, 2, 106, 236, 87, 89, 53, 92, 245, 96,
      143, 195, 6, 141, 214, 152, 10, 163, 247, 235,
      187, 139, 194, 34, 69, 164, 118, 191, 29, 54,
      207, 230, 84, 216, 140, 99, 227, 253, 14, 133,
      249, 185, 59, 248, 196, 232, 130, 220, 202, 74,
      242, 131, 228, 252, 111, 218, 136, 61, 114, 147,
      43, 174, 170, 109, 182, 229, 239, 22, 250, 208,
      198, 145, 80, 137, 104, 49, 155, 113, 240, 100,
      103, 64, 101, 144, 222, 213, 12, 25, 24, 238,
      116, 124, 233, 241, 33, 209, 212, 35, 98, 151,
      46, 179, 117, 251, 79, 172, 3, 108, 77, 219,
      237, 138, 210, 156, 78, 72, 132, 91, 192, 40,
      32, 176, 225, 52, 175, 244, 13, 159, 47, 142,
      58, 169, 26, 160, 48, 62, 81, 8, 17, 203,
      15, 161, 221, 94, 86, 1, 190, 128, 110, 85,
      105, 254, 5, 82, 44, 36
    )
    /**
     * Holds decodeString results at the same indices as decodedStrings, each filled on its first
     * request.
     */
    private val decodedCache: Array<String?>
    private val decodedStrings: Array<String?>

    // Unpacks the length-prefixed chunks of the two packed string tables
    init {

      // The loop walks a packed string in which a length character precedes each chunk. It unmasks
      // each chunk and stores it in cs, then switches once to the second table with a new length
      // and mask.
      var i: Int = 0
      val cs: Array<String?> = arrayOfNulls(8)
      var s: String = ""
      var length: Int = s.length
      var c: Int = 31
      var k: Int = -1
      var l: Int = 99
      var lastTable = false
      while (true) {
        k++
        var s1: String = s.substring(k, k + c)
        var j: Int = 0
        val chars: CharArray = s1.toCharArray()
        do {
          // Each character is XORed with the table mask l combined with the cycling TABLE entry.
          chars[j] = (chars[j].code xor (l xor TABLE[j % 7])).toChar()
          j++
        } while (j < chars.size)
        s1 = String(chars).intern()

        cs[i++] = s1
        k += c
        // While k is still inside s, the character at k gives the length of the next chunk.
        if (k < length) {
          c = s[k].code
          continue
        }
        if (lastTable) {
          break
        }
        s = ""
        length = s.length
        c = 37
        k = -1
        l = 56
        lastTable = true
      }
      decodedStrings = cs
      decodedCache = arrayOfNulls<String>(8)
    }

    // Decodes the table entry selected by the arguments and caches the result
    private fun decodeString(i: Int, i1: Int, i2: Int): String {
      // The index is the first and third arguments XORed with a fixed mask, keeping only the low
      // 16 bits.
      val index = (i xor i2 xor 0xffff9d02.toInt()) and 0xffff
      if (decodedCache[index] == null) {
        val chars = decodedStrings[index]!!.toCharArray()
        // The low byte of the entry's first character selects the offset subtracted from both
        // keys.
        val offset = BYTE_TABLE[chars[0].code and 0xff]
        val mixed = i1 xor i2
        // Even positions use the low byte of i1 xor i2, and odd positions use the next byte. Each
        // key is wrapped back into 0..255 when the subtraction goes negative.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then mixed with the decoded
            // character. For example, a key of 1 becomes 32 before the XOR, so each character
            // depends on the earlier ones at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The result is interned and cached, so later calls with the same index skip decoding.
        decodedCache[index] = String(chars).intern()
      }
      return decodedCache[index]!!
    }
  }
}
