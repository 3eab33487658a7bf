/*
 * Periodically checks, on an Alarm tied to the adapter's disposable, whether a bound
 * LuxComponentAdapter holds collected draw operations that have gone unflushed for longer than a
 * configured interval. The constructor schedules the first check after a start-up delay, and each
 * check reschedules itself while the alarm is not disposed; callers reset the timer through
 * notifyFlush. When a stale backlog is found, inspect reads the window's repaint manager, buffer
 * strategy, vsync flag and root-pane double-buffering state, optionally logs them, optionally
 * repairs them and optionally forces a flush. Behaviour is switched by system properties read once
 * when the companion initializes, and every log text and property name comes from decryptString.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Alarm
import com.jetbrains.rd.platform.codeWithMe.lux.util.setField
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.sun.java.swing.SwingUtilities3
import java.time.Instant
import javax.swing.RepaintManager
import javax.swing.RootPaneContainer
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

class LuxFlushAwareAlarm(
    private val adapter: LuxComponentAdapter
) : Alarm(adapter.disposable) {

    /**
     * Starts at construction time, so the first check measures the delay from creation until
     * notifyFlush is first called.
     */
    private var lastFlushTime = Instant.now()

    /**
     * When the feature is disabled nothing is ever scheduled, so inspect never runs for this
     * instance.
     */
    init {
        if (flushAwareEnabled) {
            schedule(flushAwareFirstFlushDelayMs)
        }
    }

    /**
     * Must be called after each real flush; otherwise delta keeps growing and every check past the
     * interval treats the backlog as stale.
     */
    fun notifyFlush() {
        lastFlushTime = Instant.now()
    }

    @Suppress("UNCHECKED_CAST")
    private fun inspect() {
        // Long.toInt keeps only the low 32 bits; the result is the shared key passed to every
        // decryptString call in this method.
        val stringKey = 50288837329430L.toInt()
        // Milliseconds since the last recorded flush, for example 250 when the last flush was 250
        // ms ago, which exceeds the default interval of 100.
        val delta = Instant.now().toEpochMilli() - lastFlushTime.toEpochMilli()
        val drawOpsCount = adapter.drawOperationsCollected()
        // Nothing to examine unless the adapter is bound, has pending draw operations and the last
        // flush is older than the interval; in that case the check is simply retried later.
        if (!adapter.isBound
            || drawOpsCount <= 0
            || delta <= flushAwareIntervalMs
        ) {
            // Rescheduling after disposal is skipped so the polling loop ends with the adapter's
            // disposable.
            if (!isDisposed) {
                schedule(flushAwareIntervalMs)
            }
            return
        }

        val windowLocal = adapter.window
        // The adapter's window must implement RootPaneContainer or this cast throws.
        val rootPane = (windowLocal as RootPaneContainer).rootPane
        val repaintManager = RepaintManager.currentManager(windowLocal)!!
        val systemBuffersFieldName = decryptString(934707773, 934722312, stringKey)
        // Reads the named member of the repaint manager reflectively and derives a string from the
        // runtime class name of its value; the !! throws if that member is missing or holds null.
        val systemBuffersVersion =
            (repaintManager::class.memberProperties
                .find { it.name == systemBuffersFieldName } as? KProperty1<Any, *>)
                ?.apply { isAccessible = true }
                ?.get(repaintManager)!!
                .javaClass.name
                .split("")
                .last()
        val bufferStrategy = windowLocal.bufferStrategy
        val vsyncRequested = SwingUtilities3.isVsyncRequested(windowLocal)
        // Null when there is no root pane, the named member is absent or its value is not a
        // Boolean; the recovery step below compares with false, so null skips it.
        val isDoubleBuffered = if (rootPane != null) {
            val doubleBufferedFieldName = decryptString(934707771, -934724955, stringKey)
            (rootPane::class.memberProperties
                .find { it.name == doubleBufferedFieldName } as? KProperty1<Any, *>)
                ?.apply { isAccessible = true }
                ?.get(rootPane) as? Boolean
        } else {
            null
        }

        if (flushAwareInformEnabled) {
            // The extra text is added to the warning only when a forced flush will follow.
            val forceFlushSuggestion = if (flushAwareForceFlush) {
                decryptString(934707770, -934733757, stringKey)
            } else {
                ""
            }
            // Builds one multi-line report from decoded fragments interleaved with the measured
            // values, then trims the common indentation.
            logger.warn(
                (decryptString(934707769, 934708044, stringKey) + delta +
                    decryptString(934707768, 934723013, stringKey) + drawOpsCount +
                    decryptString(934707767, -934735667, stringKey) + forceFlushSuggestion +
                    decryptString(934707766, -934725007, stringKey) + systemBuffersVersion +
                    decryptString(934707765, -934717463, stringKey) + bufferStrategy +
                    decryptString(934707764, 934716712, stringKey) + vsyncRequested +
                    decryptString(934707763, 934733146, stringKey) + isDoubleBuffered +
                    decryptString(934707762, -934724363, stringKey)).trimIndent()
            )
        }
        // Four independent checks follow, each logging what it inspects and repairing only the
        // state that differs from the expected one.
        if (flushAwareAutoRecovery) {
            logger.info(decryptString(934707761, 934723068, stringKey))
            logger.info(decryptString(934707760, -934722010, stringKey))
            // When the derived string differs from the decoded expected value, a class loaded by
            // name is instantiated through its no-argument constructor, made accessible first, and
            // written into the repaint manager by setField.
            if (systemBuffersVersion != decryptString(934707759, 934722550, stringKey)) {
                logger.info(decryptString(934707758, -934728080, stringKey))
                val ourE = Class.forName(decryptString(934707757, 934708623, stringKey))
                    .getDeclaredConstructor()
                    .apply { isAccessible = true }
                    .newInstance()
                setField(repaintManager, decryptString(934707756, -934707836, stringKey), ourE)
            }

            logger.info(decryptString(934707755, 934732499, stringKey))
            if (bufferStrategy == null) {
                logger.info(decryptString(934707754, 934717103, stringKey))
                // Two buffers, the usual front and back pair.
                windowLocal.createBufferStrategy(2)
            }

            logger.info(decryptString(934707753, -934734386, stringKey))
            if (!vsyncRequested) {
                logger.info(decryptString(934707752, 934714899, stringKey))
                SwingUtilities3.setVsyncRequested(windowLocal, true)
            }

            logger.info(decryptString(934707751, 934717508, stringKey))
            // Comparing with false rather than using negation leaves the null case untouched;
            // false also implies rootPane is non-null, since the null branch above yields null.
            if (isDoubleBuffered == false) {
                logger.info(decryptString(934707750, 934738661, stringKey))
                setField(rootPane, decryptString(934707749, 934727570, stringKey), true)
            }
        }
        // Forces the adapter to flush its collected operations regardless of whether recovery ran.
        if (flushAwareForceFlush) {
            adapter.flush()
        }
        if (!isDisposed) {
            schedule(flushAwareIntervalMs)
        }
    }

    /**
     * ModalityState.any lets the request run even while a modal dialog is open, so checks keep
     * going under modal UI.
     */
    private fun schedule(timeInMs: Int) {
        addRequest({ inspect() }, timeInMs, ModalityState.any())
    }

    companion object {
        /**
         * 256 entries, indexed by the low byte of the first character of a table entry to produce
         * the value subtracted from both starting keys.
         */
        private val SUBSTITUTION_TABLE = intArrayOf(
            255, 14, 217, 158, 177, 30, 171, 193, 112, 85, 3, 204, 150, 212, 173, 166,
            44, 156, 242, 228, 109, 52, 174, 4, 42, 122, 29, 145, 68, 69, 176, 207,
            83, 160, 55, 104, 161, 234, 43, 102, 97, 241, 229, 81, 9, 225, 92, 247,
            110, 37, 133, 26, 119, 5, 221, 49, 202, 76, 86, 251, 187, 10, 67, 182,
            238, 18, 58, 188, 185, 127, 230, 219, 82, 2, 87, 72, 237, 53, 226, 25,
            124, 208, 15, 38, 220, 252, 23, 88, 196, 218, 6, 128, 164, 40, 210, 123,
            151, 142, 57, 232, 91, 205, 71, 131, 120, 152, 190, 136, 199, 101, 180, 118,
            11, 184, 116, 163, 89, 175, 98, 170, 90, 108, 240, 197, 249, 198, 201, 46,
            28, 8, 181, 12, 100, 56, 169, 139, 94, 224, 165, 96, 134, 7, 13, 214,
            73, 95, 35, 140, 20, 183, 143, 34, 215, 48, 65, 115, 162, 80, 141, 253,
            148, 111, 222, 200, 1, 244, 0, 79, 125, 19, 192, 149, 172, 75, 107, 155,
            126, 63, 121, 74, 235, 64, 59, 54, 248, 254, 84, 31, 45, 236, 137, 60,
            233, 216, 61, 250, 211, 154, 113, 167, 16, 203, 24, 62, 157, 213, 223, 195,
            50, 106, 51, 99, 105, 231, 178, 227, 191, 246, 206, 179, 138, 33, 132, 159,
            17, 144, 22, 168, 243, 93, 239, 146, 186, 189, 39, 194, 135, 70, 130, 47,
            117, 209, 27, 245, 129, 114, 147, 36, 103, 21, 32, 41, 153, 78, 77, 66
        )

        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        init {
            // The string table is stored as length-prefixed segments, each masked with its pass key.
            val masks = intArrayOf(77, 4, 59, 90, 38, 60, 59)
            val table = arrayOfNulls<String>(40)
            var count = 0
            var source = ""
            var segmentLength = 7
            var position = -1
            var passKey = 48
            var lastPass = false
            // Each pass reads a segment, unmasks every character with the pass key combined with
            // the mask cycled every seven characters, interns it, then reads the next segment's
            // length from the character right after it.
            while (true) {
                position++
                val segment = source.substring(position, position + segmentLength).toCharArray()
                var index = 0
                do {
                    segment[index] = (segment[index].code xor (passKey xor masks[index % 7])).toChar()
                    index++
                } while (index < segment.size)
                table[count++] = String(segment).intern()
                position += segmentLength
                if (position < source.length) {
                    segmentLength = source[position].code
                    continue
                }
                if (lastPass) {
                    break
                }
                // The second pass restarts with its own source, initial length and pass key; the
                // loop ends after that pass runs out of characters.
                lastPass = true
                source = ""
                segmentLength = 25
                position = -1
                passKey = 44
            }
            encryptedStrings = table
            // Cache parallel to encryptedStrings, filled lazily by decryptString.
            decryptedStrings = arrayOfNulls(40)
        }

        /**
         * Companion properties initialize in textual order, so these calls must stay below the
         * init block that fills the tables, or decryptString would read uninitialized arrays.
         */
        private val FLUSH_AWARE_ENABLED_KEY = decryptString(331886894, 331903552, 57371841245477L.toInt())
        private val FLUSH_AWARE_INFORM_KEY = decryptString(331886895, 331884272, 57371841245477L.toInt())
        private val FLUSH_AWARE_INTERVAL_KEY = decryptString(331886888, 331892788, 57371841245477L.toInt())
        private val FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY = decryptString(331886889, 331893606, 57371841245477L.toInt())
        private val FLUSH_AWARE_FORCE_FLUSH_KEY = decryptString(331886890, -331888898, 57371841245477L.toInt())
        private val FLUSH_AWARE_AUTO_RECOVERY = decryptString(331886891, -331901043, 57371841245477L.toInt())

        /**
         * Read once at class load; a missing property gives true, and toBoolean yields true only
         * for "true" in any case, so other text disables it.
         */
        private val flushAwareEnabled: Boolean =
            System.getProperty(decryptString(331886871, -331884511, 57371841245477L.toInt()))?.toBoolean() ?: true

        private val flushAwareInformEnabled: Boolean =
            System.getProperty(decryptString(331886864, -331886612, 57371841245477L.toInt()))?.toBoolean() ?: true

        /**
         * Non-numeric values fall back to the default through toIntOrNull, as for the start-up
         * delay below.
         */
        private val flushAwareIntervalMs: Int =
            System.getProperty(decryptString(331886865, -331902653, 57371841245477L.toInt()))?.toIntOrNull() ?: 100

        private val flushAwareFirstFlushDelayMs: Int =
            System.getProperty(decryptString(331886866, 331894833, 57371841245477L.toInt()))?.toIntOrNull() ?: 2000

        private val flushAwareForceFlush: Boolean =
            System.getProperty(decryptString(331886867, -331878279, 57371841245477L.toInt()))?.toBoolean() ?: true

        private val flushAwareAutoRecovery: Boolean =
            System.getProperty(decryptString(331886892, -331897869, 57371841245477L.toInt()))?.toBoolean() ?: true

        private val logger = Logger.getInstance(LuxFlushAwareAlarm::class.java)

        // Decodes an entry of the string table on first use and caches it.
        private fun decryptString(index: Int, seed: Int, key: Int): String {
            // The slot must land within the 40-entry tables, otherwise the array access throws.
            val slot = (index xor key xor 0xffff8029.toInt()) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                val mix = SUBSTITUTION_TABLE[chars[0].code and 0xff]
                val combined = seed xor key
                // Example: a low byte of 16 and a mix of 40 give -24, wrapped to 232; the odd key
                // takes bits 8 to 15 of the same combined value.
                var evenKey = (combined and 0xff) - mix
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((combined and 0xffff) ushr 8) - mix
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // Rotates the 8-bit key right by three and folds in the just-decoded
                        // character, so each key depends on all earlier characters at its parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interned and cached, so later calls with the same slot skip decoding and return
                // the same instance.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
