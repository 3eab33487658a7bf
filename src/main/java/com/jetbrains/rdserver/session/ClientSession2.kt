/*
 * Tracks one client connection request, to which any number of wires can attach through
 * attachWire. The first call to attachWire asks the ConfirmationManager for a decision once; the
 * decision arrives in stateFuture and is turned into a single result in resultFuture. That result
 * is tied either to the current wire or, for terminating states, to no wire. Every attachWire
 * caller gets a future that maps the shared result to a g value for its own wire. The session's
 * lifetime then follows the connection state of the result's wire, and ending the lifetime
 * notifies the ConfirmationManager.
 */
package com.jetbrains.rdserver.session

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.b.F
import com.intellij.platform.split.connection.b.g
import com.intellij.platform.split.connection.b.j
import com.intellij.platform.split.connection.b.w
import com.intellij.util.application
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connection.ConfirmationManager
import com.jetbrains.rdserver.connection.ConnectionDescriptor
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handles one connection request (a "session") from a client. Several [w]s can be attached to a
 * single client session.
 */
class ClientSession2(
    val confirmationHandler: ConfirmationManager,
    val descriptor: ConnectionDescriptor,
    private val secured: Boolean
) {

    /**
     * Holds the logger and a 22-slot string table that supplies the text of the debug messages.
     */
    companion object {

        /**
         * Filled in order by the companion init block; a slot is indexed by the value decode
         * derives from its arguments.
         */
        private val encodedStrings = arrayOfNulls<String>(22)

        /**
         * Per-slot cache for decode; a slot stays null until it is first requested.
         */
        private val decodedStrings = arrayOfNulls<String>(22)

        init {
            // Unpacks the string table: each chunk is prefixed by its length and masked with a per-literal key
            var count = 0
            // The packed literal, its length, the length of the current chunk, the read position,
            // the key and the phase flag together drive the loop below; the first chunk's length
            // is fixed at 17 rather than read from the literal.
            var packed = ""
            var length = packed.length
            var chunkLength = 17
            var index = -1
            var key = 97
            var secondLiteral = false
            while (true) {
                // The index is advanced past the length-prefix character before each chunk is
                // read: the first pass reads chars 0 to 16, then index becomes 17, the prefix at
                // 17 gives the next length, and the next chunk starts at 18.
                index++
                val chars = packed.substring(index, index + chunkLength).toCharArray()
                for (i in chars.indices) {
                    // The mask cycles with a period of 7 over the positions within a chunk and is
                    // combined with the literal's key.
                    val mask = when (i % 7) {
                        0 -> 27
                        1 -> 126
                        2 -> 77
                        3 -> 107
                        4 -> 120
                        5 -> 127
                        else -> 20
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                // count keeps rising across both literals, so the second literal's chunks fill the
                // slots after the first literal's.
                encodedStrings[count++] = String(chars).intern()
                index += chunkLength
                if (index < length) {
                    chunkLength = packed[index].code
                    continue
                }
                // Once the first literal is used up, the loop restarts on the second one with its
                // own initial chunk length and key; after the second literal it stops.
                if (secondLiteral) {
                    break
                }
                packed = ""
                length = packed.length
                chunkLength = 36
                index = -1
                key = 18
                secondLiteral = true
            }
        }

        /**
         * Every message passed to it is built inside a LOG.debug lambda, so decode runs only when
         * debug logging is enabled.
         */
        private val LOG = logger<ClientSession2>()

        /** Decodes an entry of the string table, caching the result. */
        private fun decode(selector: Int, seed: Int, salt: Int): String {
            // The low 16 bits of the XOR of selector, salt and a constant pick the table slot; the
            // result must fall within 0..21, or the array access throws.
            val slot = (selector xor salt xor 0xffffc231.toInt()) and 0xffff
            // A decoded string is cached, so the seed and salt of later calls for the same slot no
            // longer affect the result.
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                // The first character's low byte selects a shift from a fixed 256-entry
                // permutation table.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 189
                    1 -> 64
                    2 -> 247
                    3 -> 143
                    4 -> 75
                    5 -> 219
                    6 -> 158
                    7 -> 23
                    8 -> 124
                    9 -> 0
                    10 -> 243
                    11 -> 228
                    12 -> 242
                    13 -> 68
                    14 -> 224
                    15 -> 133
                    16 -> 25
                    17 -> 244
                    18 -> 90
                    19 -> 149
                    20 -> 205
                    21 -> 50
                    22 -> 117
                    23 -> 107
                    24 -> 152
                    25 -> 46
                    26 -> 135
                    27 -> 96
                    28 -> 172
                    29 -> 71
                    30 -> 153
                    31 -> 222
                    32 -> 60
                    33 -> 238
                    34 -> 53
                    35 -> 7
                    36 -> 28
                    37 -> 84
                    38 -> 42
                    39 -> 221
                    40 -> 95
                    41 -> 188
                    42 -> 203
                    43 -> 21
                    44 -> 121
                    45 -> 105
                    46 -> 167
                    47 -> 110
                    48 -> 45
                    49 -> 106
                    50 -> 72
                    51 -> 195
                    52 -> 234
                    53 -> 176
                    54 -> 47
                    55 -> 88
                    56 -> 2
                    57 -> 180
                    58 -> 126
                    59 -> 1
                    60 -> 94
                    61 -> 99
                    62 -> 70
                    63 -> 239
                    64 -> 3
                    65 -> 93
                    66 -> 44
                    67 -> 108
                    68 -> 214
                    69 -> 198
                    70 -> 74
                    71 -> 103
                    72 -> 206
                    73 -> 102
                    74 -> 164
                    75 -> 241
                    76 -> 240
                    77 -> 209
                    78 -> 24
                    79 -> 18
                    80 -> 130
                    81 -> 116
                    82 -> 54
                    83 -> 199
                    84 -> 165
                    85 -> 230
                    86 -> 122
                    87 -> 111
                    88 -> 197
                    89 -> 171
                    90 -> 147
                    91 -> 83
                    92 -> 100
                    93 -> 12
                    94 -> 69
                    95 -> 77
                    96 -> 86
                    97 -> 173
                    98 -> 218
                    99 -> 186
                    100 -> 131
                    101 -> 163
                    102 -> 142
                    103 -> 136
                    104 -> 63
                    105 -> 252
                    106 -> 38
                    107 -> 204
                    108 -> 56
                    109 -> 78
                    110 -> 35
                    111 -> 43
                    112 -> 185
                    113 -> 104
                    114 -> 5
                    115 -> 160
                    116 -> 26
                    117 -> 140
                    118 -> 253
                    119 -> 166
                    120 -> 89
                    121 -> 57
                    122 -> 125
                    123 -> 237
                    124 -> 31
                    125 -> 27
                    126 -> 61
                    127 -> 29
                    128 -> 51
                    129 -> 210
                    130 -> 109
                    131 -> 11
                    132 -> 229
                    133 -> 13
                    134 -> 118
                    135 -> 201
                    136 -> 33
                    137 -> 232
                    138 -> 132
                    139 -> 80
                    140 -> 127
                    141 -> 213
                    142 -> 254
                    143 -> 138
                    144 -> 6
                    145 -> 179
                    146 -> 32
                    147 -> 220
                    148 -> 4
                    149 -> 227
                    150 -> 191
                    151 -> 67
                    152 -> 235
                    153 -> 159
                    154 -> 190
                    155 -> 41
                    156 -> 255
                    157 -> 137
                    158 -> 194
                    159 -> 62
                    160 -> 30
                    161 -> 49
                    162 -> 202
                    163 -> 85
                    164 -> 91
                    165 -> 87
                    166 -> 19
                    167 -> 92
                    168 -> 59
                    169 -> 120
                    170 -> 236
                    171 -> 182
                    172 -> 22
                    173 -> 128
                    174 -> 9
                    175 -> 177
                    176 -> 134
                    177 -> 155
                    178 -> 200
                    179 -> 81
                    180 -> 98
                    181 -> 113
                    182 -> 82
                    183 -> 97
                    184 -> 184
                    185 -> 192
                    186 -> 55
                    187 -> 162
                    188 -> 17
                    189 -> 151
                    190 -> 193
                    191 -> 157
                    192 -> 8
                    193 -> 250
                    194 -> 112
                    195 -> 231
                    196 -> 183
                    197 -> 156
                    198 -> 16
                    199 -> 129
                    200 -> 73
                    201 -> 150
                    202 -> 148
                    203 -> 208
                    204 -> 34
                    205 -> 119
                    206 -> 215
                    207 -> 139
                    208 -> 65
                    209 -> 187
                    210 -> 169
                    211 -> 36
                    212 -> 39
                    213 -> 170
                    214 -> 123
                    215 -> 223
                    216 -> 20
                    217 -> 175
                    218 -> 114
                    219 -> 154
                    220 -> 14
                    221 -> 217
                    222 -> 141
                    223 -> 245
                    224 -> 225
                    225 -> 144
                    226 -> 48
                    227 -> 174
                    228 -> 233
                    229 -> 196
                    230 -> 248
                    231 -> 181
                    232 -> 115
                    233 -> 15
                    234 -> 249
                    235 -> 246
                    236 -> 40
                    237 -> 66
                    238 -> 226
                    239 -> 52
                    240 -> 146
                    241 -> 37
                    242 -> 58
                    243 -> 207
                    244 -> 178
                    245 -> 79
                    246 -> 145
                    247 -> 211
                    248 -> 216
                    249 -> 10
                    250 -> 161
                    251 -> 212
                    252 -> 251
                    253 -> 76
                    254 -> 101
                    else -> 168
                }
                // Two 8-bit keys are taken from seed xor salt: the low byte feeds even positions
                // and the second byte feeds odd positions, each reduced by the shift and wrapped
                // into 0..255. For example, a low byte of 10 with a shift of 30 gives -20, which
                // becomes 236.
                val mixed = seed xor salt
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions are decoded with separate running keys.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // After each character, its key is rotated right by 3 within 8 bits and
                        // XORed with the just-decoded character, so every output depends on all
                        // earlier characters of the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The string is interned and stored, so later calls for this slot return the same
                // instance.
                decodedStrings[slot] = String(chars).intern()
            }
            // The slot has been filled above if it was empty, so the non-null assertion holds
            // here.
            return decodedStrings[slot]!!
        }
    }

    /** Session identifier, taken from the connection descriptor. */
    val sessionId: String = descriptor.sessionId

    /**
     * Copied from the descriptor at construction; it does not follow later changes to the
     * descriptor.
     */
    val clientName: String = descriptor.clientName

    /**
     * Ended by terminate(), by a result that carries no wire with a connection, or by a connection
     * state other than the two allowed ones; ending it runs the onTermination callback registered
     * in init.
     */
    private val lifetime = LifetimeDefinition()

    /**
     * Handed to the [ConfirmationManager], which completes it with the outcome of the confirmation.
     */
    private val stateFuture = CompletableFuture<ConnectionState>()

    /**
     * Completed once with the final result: the wire the result belongs to (or null for the whole session) and
     * its state.
     */
    private val resultFuture = CompletableFuture<Pair<w?, ConnectionState>>()

    /**
     * Every wire passed to attachWire, in attach order, appended under its own lock; completeWith
     * falls back to its first entry when no wire is current.
     */
    private val wires = ArrayList<w>()

    /**
     * Makes requestConfirmation succeed only on the first call, even if attachWire runs
     * concurrently.
     */
    private val askedConfirmation = AtomicBoolean()

    init {
        // Runs once the ConfirmationManager completes stateFuture, which it can only do after
        // requestConfirmation has handed the future over.
        stateFuture.thenAccept { state ->
            when (state) {
                // Completing with a null wire makes isCurrentWire true in every attachWire future,
                // so every caller sees the same terminating state.
                ConnectionState.USER_DECLINED,
                ConnectionState.GUEST_LIMIT_REACHED -> {
                    // These are terminating states, we complete now
                    resultFuture.complete(null to state)
                }
                else -> {
                    // If a wire becomes current during the two-second wait, attachWire sees the
                    // finished stateFuture and completes the result itself; the delayed
                    // completeWith then returns early because resultFuture is already done.
                    if (currentWire == null) {
                        // Give the current wire a chance to be added
                        delayFuture(Duration.ofSeconds(2)).thenAccept {
                            completeWith(state!!)
                        }
                    } else {
                        completeWith(state!!)
                    }
                }
            }
        }
        // The manager is notified through application.invokeLater, so onSessionTerminated runs
        // later on the application's event thread rather than inside the termination callback.
        lifetime.onTermination {
            LOG.debug {
                decode(868994100 - 8006, -868994100 - 9150, 92401057427153L.toInt()) + sessionId +
                    decode(868994100 - 8005, -868994100 - 9589, 92401057427153L.toInt())
            }
            application.invokeLater { confirmationHandler.onSessionTerminated(this) }
        }
        // Once there is a result, the session lives as long as the connection of its wire stays in an allowed state
        resultFuture.handle { (wire, _), _ ->
            val connection = wire?.b() ?: return@handle lifetime.terminate()
            // The subscription is bound to the session's own lifetime, so it is removed when the
            // session ends.
            connection.advise(lifetime.lifetime) { connectionState ->
                if (connectionState == F.g) {
                    return@advise
                }
                if (connectionState == j.g) {
                    return@advise
                }
                // Any other connection state ends the session
                lifetime.terminate()
            }
        }
    }

    /**
     * Set at most once, to the first authorized wire seen by attachWire, and never cleared; it
     * decides which wire the final result belongs to.
     */
    private var currentWire: w? = null

    /**
     * Ends the lifetime, which runs the termination callback and notifies the ConfirmationManager.
     */
    fun terminate() {
        lifetime.terminate()
    }

    /**
     * Reached both from the stateFuture callback and from attachWire, so it may run more than
     * once; only the first call sets the result.
     */
    private fun completeWith(state: ConnectionState) {
        if (resultFuture.isDone) {
            // The result is set only once
            return
        }
        // wires is not empty here, because confirmation is requested only after a wire has been
        // added. Without a current wire, the result goes to the earliest attached wire.
        val wire = currentWire ?: wires.first()
        LOG.debug {
            decode(-2140635240 - 57842, 2140635240 + 54739, 61987108708245L.toInt()) + wire.b() +
                decode(-2140635240 - 57841, -2140635240 - 47313, 61987108708245L.toInt()) + sessionId
        }
        resultFuture.complete(wire to state)
    }

    /**
     * The returned future resolves once the shared session result exists. For example, if
     * authorized wire A becomes current and wire B attaches later, B's future yields g.DECLINED
     * when the result names A, while A gets the mapped state.
     */
    fun attachWire(wire: w, descriptor: ConnectionDescriptor): CompletableFuture<g> {
        // A wire becomes current only if it is authorized and no wire has become current earlier;
        // later wires are just recorded.
        if (isAuthorized(wire) && currentWire == null) {
            LOG.debug {
                decode(1502062200 - 39264, 1502062200 - 10337, 119316984418095L.toInt()) + wire.b() +
                    decode(1502062200 - 39263, 1502062200 - 13729, 119316984418095L.toInt())
            }
            currentWire = wire
            // Covers the case where the decision arrived before any wire was current, which
            // shortens the two-second wait in the stateFuture callback.
            if (stateFuture.isDone) {
                // The confirmation handler has already finished
                LOG.debug {
                    decode(1502062200 - 39266, 1502062200 - 40263, 119316984418095L.toInt()) + stateFuture.get()
                }
                completeWith(stateFuture.get())
            }
        }
        synchronized(wires) {
            wires += wire
        }
        LOG.debug {
            decode(1502062200 - 39268, -1502062200 + 37246, 119316984418095L.toInt()) + wire.b() +
                decode(1502062200 - 39267, -1502062200 + 32468, 119316984418095L.toInt()) + sessionId
        }
        // Only the first call reaches the ConfirmationManager, so only the descriptor passed with
        // the first attached wire is used for confirmation.
        requestConfirmation(descriptor, wire)
        // Each caller gets its own mapping of the shared result, compared against the wire it
        // attached.
        return resultFuture.handle { (resultWire, state), _ ->
            LOG.debug {
                decode(529784940 - 61157, 529653870 + 58140, 13511437398951L.toInt()) + wire.b() +
                    decode(529784940 - 61160, 529653870 + 58979, 13511437398951L.toInt()) + resultWire?.b() +
                    decode(529784940 - 61159, -529653870 - 45281, 13511437398951L.toInt()) + state
            }
            // A result without a wire applies to every wire of the session
            val isCurrentWire = resultWire === wire || resultWire == null
            LOG.debug {
                decode(529784940 - 61162, -529784940 + 62431, 13511437398951L.toInt()) + isCurrentWire
            }
            // Another wire holds the result, so this wire is refused whatever the state.
            if (!isCurrentWire) {
                return@handle g.DECLINED
            }
            // Each ConfirmationState is mapped to the g value of the same name.
            return@handle when (state) {
                ConnectionState.USER_DECLINED -> g.USER_DECLINED
                ConnectionState.GUEST_LIMIT_REACHED -> g.GUEST_LIMIT_REACHED
                ConnectionState.ACCEPTED -> g.ACCEPTED
                ConnectionState.PASSWORD_REQUIRED -> g.PASSWORD_REQUIRED
            }
        }
    }

    /**
     * The future passed in is the one whose completion drives the result logic in init.
     */
    private fun requestConfirmation(descriptor: ConnectionDescriptor, wire: w) {
        // Only ask for confirmation once for this session
        if (!askedConfirmation.compareAndSet(false, true)) {
            return
        }

        // The manager completes stateFuture, possibly without asking anyone, since the call is
        // askForConfirmationIfNeeded.
        confirmationHandler.askForConfirmationIfNeeded(sessionId, descriptor, wire, stateFuture)
    }

    /**
     * Returns false when either nested b() lookup yields null; otherwise it returns the result of
     * O() on the inner value.
     */
    private fun isAuthorized(wire: w): Boolean {
        val wireInfo = wire.b() ?: return false
        val formInfo = wireInfo.b() ?: return false
        return formInfo.O()
    }
}
