/*
 * Runs one traced connection attempt as a suspend function over a coroutine scope. It opens a
 * telemetry span, races a ConnectCoroutine against a timeout, and on success hands the result to
 * the ConfirmationManager. Log and span names come from decodeString, which XOR-decodes entries of
 * a table filled in the companion's init and caches each result. The span is current only during
 * the attempt and is ended on every exit path. Only a non-cancellation failure marks the span as
 * an error.
 */
package com.jetbrains.rdserver.connection

import com.intellij.platform.diagnostic.telemetry.IJTracer
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.b.b.O.C
import com.intellij.platform.split.connection.b.b.O.F
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class ConnectionSpanJob(
  private val lifetime: Lifetime,
  private val transport: TransportType,
  private val connectionName: String,
  private val confirmationManager: ConfirmationManager,
  private val persistent: Boolean,
  private val options: C
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val tracer: IJTracer = TelemetryManager.getTracer(RDCT)
    val spanName: String = decodeString(1326297330 + 17737, -1326297330 - -4987, (37_848_578_101_936L).toInt())
    // short-lived marker span, ended right away
    tracer.spanBuilder(
      (spanName + decodeString(1326297330 + 17736, 1326297330 - 2907, (37_848_578_101_936L).toInt()))
    ).startSpan().end()
    // The finally block ends this span, so it covers the timeout wait and setupConnection whether
    // they return, time out or throw.
    val span: Span = tracer.spanBuilder(spanName).startSpan()
    try {
      span.makeCurrent().use {
        // The attempt runs under a child of the outer lifetime, so ending the outer one ends it
        // too; setupConnection below receives the outer lifetime, not this child.
        val connectionLifetime: LifetimeDefinition = lifetime.createNested()
        // give up on the attempt if it does not finish in time
        val timeout: Duration = com.intellij.platform.split.connection.O.O.F.f.W().f()
        // withTimeoutOrNull reports expiry as null instead of throwing, so a timed-out attempt
        // takes the warning branch and leaves the span status unset.
        val attemptResult: F? = withTimeoutOrNull(timeout, ConnectCoroutine(options, connectionLifetime))
        if (attemptResult == null) {
          ConnectionLog.getLogger().warn(decodeString(1326297330 + 17741, 1326297330 + 18357, (37_848_578_101_936L).toInt()) + transport + decodeString(
            1326297330 + 17740,
            -1326297330 -
              -11821,
            (37_848_578_101_936L).toInt()
          ) + connectionName + decodeString(1326297330 + 17739, 1326297330 + 9040, (37_848_578_101_936L).toInt()))
          return
        }
        confirmationManager.setupConnection(lifetime, attemptResult, EdtScheduler, persistent)
      }
    } catch (e: CancellationException) {
      // Rethrown before the generic handler so that cancellation never marks the span as an error.
      throw e
    } catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    } finally {
      span.end()
    }
  }

  private companion object {
    // Strings are stored encrypted and decoded on first use
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    private val decodeKeys: IntArray = intArrayOf(
      23, 179, 229, 212, 126, 76, 225, 164, 193, 84,
      219, 45, 240, 22, 197, 211, 241, 149, 185, 36,
      158, 184, 171, 66, 87, 207, 31, 33, 206, 0,
      123, 7, 90, 71, 26, 3, 199, 114, 131, 182,
      82, 46, 172, 63, 135, 190, 105, 19, 238, 218,
      72, 61, 59, 13, 154, 224, 69, 44, 166, 194,
      92, 215, 255, 155, 203, 18, 234, 80, 169, 108,
      48, 162, 95, 73, 214, 101, 226, 245, 43, 237,
      236, 119, 147, 152, 98, 9, 67, 20, 198, 28,
      99, 248, 216, 91, 93, 50, 74, 141, 118, 239,
      121, 191, 30, 111, 151, 117, 60, 112, 64, 17,
      139, 34, 110, 187, 58, 205, 180, 173, 232, 116,
      96, 77, 2, 89, 252, 106, 249, 168, 62, 192,
      86, 161, 178, 176, 104, 250, 125, 246, 163, 16,
      85, 253, 107, 12, 134, 221, 209, 148, 136, 56,
      70, 10, 75, 68, 81, 235, 83, 202, 79, 129,
      42, 200, 115, 195, 15, 144, 52, 160, 32, 165,
      153, 175, 128, 78, 213, 228, 247, 156, 53, 159,
      103, 8, 35, 233, 24, 242, 140, 122, 47, 39,
      231, 14, 124, 4, 137, 208, 27, 243, 217, 145,
      244, 97, 188, 55, 177, 29, 21, 49, 201, 157,
      120, 102, 150, 146, 222, 183, 1, 51, 210, 57,
      143, 181, 37, 251, 6, 94, 220, 223, 109, 25,
      40, 54, 227, 41, 204, 38, 5, 130, 170, 100,
      65, 142, 167, 186, 88, 174, 113, 230, 138, 189,
      127, 132, 196, 254, 133, 11
    )

    init {
      // Eight slots, the same size as decodedStrings, so both arrays share one index.
      val table: Array<String?> = arrayOfNulls<String?>(8)
      var count = 0
      var data = ""
      var dataLength = data.length
      var partLength = '!'.code
      var pos = -1
      var key = 111
      var secondBlock = false
      while (true) {
        pos++
        val chars: CharArray = data.substring(pos, pos + partLength).toCharArray()
        var charIndex = 0
        do {
          // The mask cycles with period 7 over the position within the part, so equal characters
          // at different offsets decode differently.
          val mask = when (charIndex % 7) {
            0 -> 36
            1 -> 39
            2 -> 96
            3 -> 61
            4 -> 42
            5 -> 33
            else -> 126
          }
          chars[charIndex] = (chars[charIndex].code xor (key xor mask)).toChar()
          charIndex++
        } while (charIndex < chars.size)
        table[count++] = String(chars).intern()
        // Each later part is preceded by one char holding its length; pos now points at it, and
        // the next pos++ skips it.
        pos += partLength
        if (pos < dataLength) {
          partLength = data[pos].code
          continue
        }
        if (secondBlock) {
          break
        }
        // The second block restarts with a fixed part length and its own key; once it is consumed
        // too, the loop stops.
        data = ""
        dataLength = data.length
        partLength = 20
        pos = -1
        key = 74
        secondBlock = true
      }
      encodedStrings = table
      decodedStrings = arrayOfNulls<String?>(8)
    }

    private fun decodeString(id: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits select the slot, so equal indexes share one cached string.
      val index: Int = (id xor salt xor 0x648b) and 0xffff
      val cached = decodedStrings[index]
      if (cached != null) {
        return cached
      }
      val chars: CharArray = encodedStrings[index]!!.toCharArray()
      // The first encoded character, masked to a byte, picks a base that is subtracted from both
      // starting keys.
      val base: Int = decodeKeys[chars[0].code and 0xff]
      val mixed: Int = seed xor salt
      // Even positions start from the low byte of seed xor salt and odd ones from the next byte;
      // the wrap keeps keys in 0..255, e.g. 10 minus base 30 gives -20, then 236.
      var evenKey: Int = (mixed and 0xff) - base
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey: Int = ((mixed and 0xffff) ushr 8) - base
      if (oddKey < 0) {
        oddKey += 256
      }
      for (charIndex in chars.indices) {
        if (charIndex % 2 == 0) {
          chars[charIndex] = (chars[charIndex].code xor evenKey).toChar()
          // The key rotates right by 3 bits within a byte and is XORed with the decoded character,
          // e.g. key 1 becomes 32 xor that character.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[charIndex].code) and 0xff
        } else {
          chars[charIndex] = (chars[charIndex].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[charIndex].code) and 0xff
        }
      }
      // Caching the interned result lets later calls skip decoding.
      val result: String = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }
}
