/*
 * Decides how each tool window is extracted for a client project session and returns a
 * ToolWindowExtractorMode. getBackendToolWindowMode tries its sources in a fixed order: a registry
 * override read by getForcedMode, a view-model extractor, the ToolWindowExtractorEP extension
 * point, the factory type, and then the built-in rules in getDefaultMode. Last, it turns an
 * unsupported mode into DISABLE for a controller session. The ids and registry keys in the
 * built-in rules, and the bundle keys used by getSupportedToolWindowsList, come from decodeString.
 * decodeString reads a string table that the init block builds once and caches each entry it
 * decodes.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

/**
 * The only state is the string table and the decode cache, both held by this singleton and shared
 * by every caller.
 */
object BackendToolWindowModeProvider {

  /**
   * The first source that gives a non-null mode wins, so a registry override beats every extension
   * point and the built-in rules. A factory that is not a ViewModelToolWindowFactory falls through
   * to getDefaultMode.
   */
  fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode = when {
    // A null id never reaches the other sources and stays DISABLE after the controller check.
    id == null -> ToolWindowExtractorMode.DISABLE
    else -> getForcedMode(id)
            ?: findViewModelExtractor(id, session)?.mode
            ?: ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }?.mode
            ?: findToolWindowFactory(id).let { toolWindowFactory ->
              when (toolWindowFactory) {
                is ViewModelToolWindowFactory -> ToolWindowExtractorMode.PER_CLIENT
                else -> getDefaultMode(id, session)
              }
            }
  }.let { mode ->
    // The controller gets no tool window for a mode that is unsupported
    if (session.isController && mode.isUnsupported) {
      ToolWindowExtractorMode.DISABLE
    } else {
      mode
    }
  }

  private fun getDefaultMode(id: String, session: ClientProjectSession): ToolWindowExtractorMode {
    // The key is cut to its low 32 bits by toInt and is passed as the salt to every decodeString
    // call in this method.
    val key = 82613535746232L
    return when {
      id == decodeString(160167540 + 25459, -160167540 - 3583, key.toInt()) -> ToolWindowExtractorMode.MIRROR
      id == decodeString(160167540 + 25456, 160167540 + 16668, key.toInt()) -> ToolWindowExtractorMode.MIRROR
      id == decodeString(160167540 + 25457, 160167540 + 29212, key.toInt()) -> ToolWindowExtractorMode.MIRROR
      id == decodeString(160167540 + 25454, -160167540 - 22631, key.toInt()) -> ToolWindowExtractorMode.MIRROR
      id == decodeString(160167540 + 25455, 160167540 + 3698, key.toInt()) -> ToolWindowExtractorMode.FALLBACK
      id == decodeString(160167540 + 25452, -160167540 - 11657, key.toInt()) -> ToolWindowExtractorMode.DISABLE
      // Once the app session is the controller, this nested when always picks a mode, ending at
      // PROJECTOR_STEALING, so the rules below it only apply to non-controller sessions.
      session.appSession.isController -> when {
        // The registry flag switches this one id between PROJECTOR_INSTANCING and PER_CLIENT.
        id == decodeString(160167540 + 25453, -160167540 - 31974, key.toInt()) -> if (Registry.`is`(decodeString(160167540 + 25466, 160167540 + (-31691).toChar().code, key.toInt()))) {
          ToolWindowExtractorMode.PROJECTOR_INSTANCING
        } else {
          ToolWindowExtractorMode.PER_CLIENT
        }
        // When the registry flag is on, this branch fails, and the id goes on to the branches
        // below and, unless one matches, ends at PROJECTOR_STEALING.
        id == decodeString(160167540 + 25467, 160167540 + 31778, key.toInt()) && !Registry.`is`(decodeString(160167540 + 25464, -160167540 - 27109, key.toInt())) -> ToolWindowExtractorMode.MIRROR
        // FALLBACK is chosen only when BackendDebuggerHost.useLuxDebugger reports false for the
        // app session. Otherwise the later branches decide.
        id == decodeString(160167540 + 25465, -160167540 - 26646, key.toInt()) && !BackendDebuggerHost.useLuxDebugger(session.appSession) -> ToolWindowExtractorMode.FALLBACK
        id == decodeString(160167540 + 25462, -160167540 - 21892, key.toInt()) -> if (Registry.`is`(decodeString(160167540 + 25463, 160167540 + 30545, key.toInt()))) {
          ToolWindowExtractorMode.PROJECTOR_INSTANCING
        } else {
          ToolWindowExtractorMode.FALLBACK
        }
        else -> ToolWindowExtractorMode.PROJECTOR_STEALING
      }
      // When the flag is off, this id drops to the branches below and, unless one matches it, to
      // UNSUPPORTED.
      id == decodeString(160167540 + 25460, 160167540 + 29355, key.toInt()) && Registry.`is`(decodeString(160167540 + 25461, 160167540 + 5735, key.toInt())) -> ToolWindowExtractorMode.MIRROR
      // Any id not named by a rule gets UNSUPPORTED, which the caller turns into DISABLE for a
      // controller session.
      id == decodeString(160167540 + 25474, -160167540 + -(-31673).toChar().code, key.toInt()) -> ToolWindowExtractorMode.MIRROR
      id == decodeString(160167540 + 25475, 160167540 + 21076, key.toInt()) -> ToolWindowExtractorMode.PER_CLIENT
      id == decodeString(160167540 + 25472, -160167540 - 16931, key.toInt()) -> ToolWindowExtractorMode.PER_CLIENT
      else -> ToolWindowExtractorMode.UNSUPPORTED
    }
  }

  /**
   * Returns true only for the two table ids named here and false for every other id.
   */
  fun isSafeToolWindow(id: String): Boolean {
    val key = 114738787480734L
    return when (id) {
      decodeString(1263776940 + (-11995).toChar().code, 1263776940 + (-8126).toChar().code, key.toInt()) -> true
      decodeString(1263776940 + (-11992).toChar().code, 1263908010 - (-8904).toChar().code, key.toInt()) -> true
      else -> false
    }
  }

  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    val key = 65634924443311L
    // The registry value is a list of overrides joined by ';', each written as id=MODE.
    val property = Registry.stringValue(decodeString(765710940 + (-2680).toChar().code, 765710940 + (-962).toChar().code, key.toInt()))

    // An empty value means no override, so the caller goes on to the extension points.
    if (property.isEmpty()) return null
    val pairs = property.split(';')
    for (pair in pairs) {
      // limit = 2 keeps any further '=' inside the value. An entry with no '=' gives one part and
      // is skipped.
      val kv = pair.split('=', limit = 2)
      if (kv.size != 2) continue

      val toolWindowId = kv[0].trim()
      val value = kv[1].trim()
      // Ids are compared after trimming, so "A = MIRROR; B=DISABLE" returns DISABLE for id "B".
      // The first entry that parses for the id wins.
      if (id == toolWindowId) {
        try {
          // valueOf is case-sensitive and must match the enum constant name exactly.
          return ToolWindowExtractorMode.valueOf(value)
        }
        catch (e: IllegalArgumentException) {
          // An unknown mode name is logged, not thrown, and the loop goes on, so a later valid
          // entry for the same id can still apply.
          Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(e)
        }
      }
    }
    // Reached when no entry names this id or every entry for it failed to parse.
    return null
  }

  /**
   * Returns a localized message from SplitBackendBundle. The bundle key depends on whether the
   * isCLion or isAppCode check passes.
   */
  fun getSupportedToolWindowsList(): String {
    val key = 42649802567736L
    return if (PlatformUtils.isCLion() || PlatformUtils.isAppCode()) {
      SplitBackendBundle.message(decodeString(-777376170 - -(-11493).toChar().code, -777376170 - -(-1497).toChar().code, key.toInt()))
    }
    else {
      SplitBackendBundle.message(decodeString(-777376170 - -(-11480).toChar().code, -777245100 + -(-10475).toChar().code, key.toInt()))
    }
  }

  /**
   * Filled by the init block, and decodeString reads it by index. Entries are still encoded at
   * this stage.
   */
  private lateinit var strings: Array<String?>

  // Builds the encrypted string table from its two parts
  init {
    // There is room for 25 entries, so every index that decodeString computes must fall in 0..24.
    val decoded = arrayOfNulls<String>(25)
    var count = 0
    var data = ""
    var dataLength = "".length
    // The length of the first chunk. After that, the character right after each chunk gives the
    // length of the next one.
    var chunkLength = '\u0007'.code
    var position = -1
    // The base XOR key of the first part. The second part switches to its own base key.
    var xorKey = 22
    var lastPart = false

    while (true) {
      position++
      val chars = data.substring(position, position + chunkLength).toCharArray()
      var index = 0
      do {
        val mask: Int
        // Cycles through seven fixed masks by position within the chunk. Each mask is XORed with
        // the base key of the current part.
        when (index % 7) {
          0 -> mask = 116
          1 -> mask = 101
          2 -> mask = 124
          3 -> mask = 58
          4 -> mask = 79
          5 -> mask = 93
          else -> mask = 108
        }
        chars[index] = (chars[index].code xor (xorKey xor mask)).toChar()
        index++
      } while (index < chars.size)

      // Entries are stored in the order their chunks appear, across both parts.
      decoded[count++] = String(chars).intern()
      position += chunkLength
      if (position < dataLength) {
        // Reading the length here and then pre-incrementing position at the top of the loop skips
        // the length character itself.
        chunkLength = data[position].code
        continue
      }
      // The loop ends when the data of the second part runs out. The first part instead moves on
      // to the second.
      if (lastPart) break

      // Resets every cursor for the second part. The first chunk of that part has its own length
      // and base key.
      data = ""
      dataLength = "".length
      chunkLength = '1'.code
      position = -1
      xorKey = 126
      lastPart = true
    }
    // Assigned only after both parts have been read, so a failure partway leaves the table unset.
    strings = decoded
  }

  /**
   * Declared after the init block, so it is only ready once init has run. Nothing in init calls
   * decodeString.
   */
  private val decodedCache = arrayOfNulls<String>(25)

  /**
   * Turns a seed pair and a salt into a table index and a key, decodes that entry once, and
   * returns the cached, interned string on later calls.
   */
  private fun decodeString(indexSeed: Int, keySeed: Int, salt: Int): String {
    // Only the low 16 bits are kept. A result outside 0..24 throws when the arrays are indexed.
    val index = (indexSeed xor salt xor 0xFFFFF15E.toInt()) and 0xFFFF
    if (decodedCache[index] == null) {
      // The `!!` throws if the table slot was never filled.
      val chars = strings[index]!!.toCharArray()

      val shift: Int
      // The low byte of the first encoded character picks a shift from this fixed table. The cases
      // plus else cover all 256 byte values.
      when (chars[0].code and 0xFF) {
        0 -> shift = 159
        1 -> shift = 27
        2 -> shift = 154
        3 -> shift = 160
        4 -> shift = 195
        5 -> shift = 102
        6 -> shift = 24
        7 -> shift = 171
        8 -> shift = 155
        9 -> shift = 157
        10 -> shift = 208
        11 -> shift = 76
        12 -> shift = 50
        13 -> shift = 115
        14 -> shift = 47
        15 -> shift = 103
        16 -> shift = 234
        17 -> shift = 235
        18 -> shift = 29
        19 -> shift = 65
        20 -> shift = 140
        21 -> shift = 91
        22 -> shift = 124
        23 -> shift = 9
        24 -> shift = 225
        25 -> shift = 70
        26 -> shift = 254
        27 -> shift = 236
        28 -> shift = 42
        29 -> shift = 211
        30 -> shift = 177
        31 -> shift = 163
        32 -> shift = 32
        33 -> shift = 146
        34 -> shift = 56
        35 -> shift = 83
        36 -> shift = 95
        37 -> shift = 61
        38 -> shift = 80
        39 -> shift = 175
        40 -> shift = 184
        41 -> shift = 205
        42 -> shift = 237
        43 -> shift = 221
        44 -> shift = 162
        45 -> shift = 51
        46 -> shift = 129
        47 -> shift = 122
        48 -> shift = 71
        49 -> shift = 126
        50 -> shift = 224
        51 -> shift = 21
        52 -> shift = 68
        53 -> shift = 137
        54 -> shift = 248
        55 -> shift = 25
        56 -> shift = 7
        57 -> shift = 194
        58 -> shift = 144
        59 -> shift = 81
        60 -> shift = 231
        61 -> shift = 104
        62 -> shift = 179
        63 -> shift = 64
        64 -> shift = 173
        65 -> shift = 30
        66 -> shift = 16
        67 -> shift = 176
        68 -> shift = 190
        69 -> shift = 241
        70 -> shift = 12
        71 -> shift = 35
        72 -> shift = 69
        73 -> shift = 227
        74 -> shift = 255
        75 -> shift = 131
        76 -> shift = 215
        77 -> shift = 49
        78 -> shift = 202
        79 -> shift = 199
        80 -> shift = 240
        81 -> shift = 185
        82 -> shift = 189
        83 -> shift = 107
        84 -> shift = 141
        85 -> shift = 223
        86 -> shift = 168
        87 -> shift = 161
        88 -> shift = 250
        89 -> shift = 112
        90 -> shift = 28
        91 -> shift = 136
        92 -> shift = 247
        93 -> shift = 86
        94 -> shift = 31
        95 -> shift = 89
        96 -> shift = 210
        97 -> shift = 145
        98 -> shift = 67
        99 -> shift = 108
        100 -> shift = 222
        101 -> shift = 98
        102 -> shift = 48
        103 -> shift = 11
        104 -> shift = 75
        105 -> shift = 147
        106 -> shift = 45
        107 -> shift = 66
        108 -> shift = 132
        109 -> shift = 88
        110 -> shift = 38
        111 -> shift = 94
        112 -> shift = 43
        113 -> shift = 133
        114 -> shift = 97
        115 -> shift = 186
        116 -> shift = 165
        117 -> shift = 1
        118 -> shift = 57
        119 -> shift = 20
        120 -> shift = 228
        121 -> shift = 3
        122 -> shift = 77
        123 -> shift = 246
        124 -> shift = 139
        125 -> shift = 142
        126 -> shift = 5
        127 -> shift = 17
        128 -> shift = 130
        129 -> shift = 23
        130 -> shift = 174
        131 -> shift = 72
        132 -> shift = 41
        133 -> shift = 188
        134 -> shift = 209
        135 -> shift = 253
        136 -> shift = 148
        137 -> shift = 6
        138 -> shift = 149
        139 -> shift = 187
        140 -> shift = 125
        141 -> shift = 233
        142 -> shift = 18
        143 -> shift = 172
        144 -> shift = 53
        145 -> shift = 46
        146 -> shift = 34
        147 -> shift = 198
        148 -> shift = 93
        149 -> shift = 96
        150 -> shift = 26
        151 -> shift = 156
        152 -> shift = 178
        153 -> shift = 85
        154 -> shift = 212
        155 -> shift = 164
        156 -> shift = 243
        157 -> shift = 14
        158 -> shift = 153
        159 -> shift = 78
        160 -> shift = 40
        161 -> shift = 230
        162 -> shift = 201
        163 -> shift = 192
        164 -> shift = 82
        165 -> shift = 191
        166 -> shift = 58
        167 -> shift = 116
        168 -> shift = 2
        169 -> shift = 251
        170 -> shift = 203
        171 -> shift = 217
        172 -> shift = 244
        173 -> shift = 62
        174 -> shift = 239
        175 -> shift = 229
        176 -> shift = 117
        177 -> shift = 158
        178 -> shift = 151
        179 -> shift = 10
        180 -> shift = 39
        181 -> shift = 170
        182 -> shift = 92
        183 -> shift = 249
        184 -> shift = 19
        185 -> shift = 242
        186 -> shift = 134
        187 -> shift = 123
        188 -> shift = 127
        189 -> shift = 54
        190 -> shift = 128
        191 -> shift = 193
        192 -> shift = 138
        193 -> shift = 213
        194 -> shift = 238
        195 -> shift = 118
        196 -> shift = 196
        197 -> shift = 55
        198 -> shift = 63
        199 -> shift = 36
        200 -> shift = 226
        201 -> shift = 220
        202 -> shift = 111
        203 -> shift = 105
        204 -> shift = 169
        205 -> shift = 90
        206 -> shift = 109
        207 -> shift = 22
        208 -> shift = 218
        209 -> shift = 200
        210 -> shift = 73
        211 -> shift = 150
        212 -> shift = 167
        213 -> shift = 120
        214 -> shift = 121
        215 -> shift = 74
        216 -> shift = 219
        217 -> shift = 113
        218 -> shift = 106
        219 -> shift = 204
        220 -> shift = 33
        221 -> shift = 60
        222 -> shift = 0
        223 -> shift = 135
        224 -> shift = 119
        225 -> shift = 152
        226 -> shift = 232
        227 -> shift = 181
        228 -> shift = 182
        229 -> shift = 99
        230 -> shift = 206
        231 -> shift = 180
        232 -> shift = 44
        233 -> shift = 207
        234 -> shift = 166
        235 -> shift = 110
        236 -> shift = 37
        237 -> shift = 8
        238 -> shift = 214
        239 -> shift = 197
        240 -> shift = 216
        241 -> shift = 100
        242 -> shift = 15
        243 -> shift = 79
        244 -> shift = 183
        245 -> shift = 59
        246 -> shift = 84
        247 -> shift = 4
        248 -> shift = 252
        249 -> shift = 143
        250 -> shift = 52
        251 -> shift = 101
        252 -> shift = 114
        253 -> shift = 87
        254 -> shift = 13
        else -> shift = 245
      }

      // The low byte of the mixed key seeds the even positions, and the next byte seeds the odd
      // ones.
      val mixedKey = keySeed xor salt
      // The subtraction wraps into 0..255. For example, a low byte of 10 with shift 27 gives -17,
      // and adding 256 makes it 239.
      var evenKey = (mixedKey and 0xFF) - shift
      if (evenKey < 0) {
        evenKey += 256
      }

      var oddKey = ((mixedKey and 0xFFFF) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }

      // Even and odd positions use two independent key streams.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by three bits within a byte and then mixed with the decoded
          // character, so decoding must go left to right. For example, a key of 1 rotates to 32
          // before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xFF
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xFF
        }
      }

      // Interning makes repeated lookups return the same String instance as equal literals
      // elsewhere.
      decodedCache[index] = String(chars).intern()
    }

    return decodedCache[index]!!
  }
}
