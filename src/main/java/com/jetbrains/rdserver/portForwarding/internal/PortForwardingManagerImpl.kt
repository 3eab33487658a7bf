/*
 * Keeps the server's forwarded ports in one observable list and lets subclasses add ports to it,
 * either directly or, for reverse ports, after the controlling client confirms. Both creation
 * paths check that they run on the EDT and that forwarding is enabled, build a ForwardedPortImpl,
 * validate it against a snapshot of the current ports, and report the outcome as a
 * PortForwardingResult rather than throwing. A deprecated wrapper turns those results back into
 * exceptions. Removal marks a port invalid before dropping it from the list. Log and error texts
 * come from a companion table whose entries are decoded on first use and then cached.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.getApplication
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.codeWithMe.model.getPortForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

abstract class PortForwardingManagerImpl : LifetimedService(), PortForwardingManager {
  /**
   * Starts false, so every creation call fails its require check until something sets this to
   * true.
   */
  val portForwardingEnabled = Property(false)

  // Do we actually need an observable list?
  private val mutableForwardedPortsList = ViewableList<ForwardedPortImpl>()
  /**
   * A read-only view of the same list that the creation and removal methods mutate, not a copy.
   */
  internal val forwardedPorts: IViewableList<ForwardedPortImpl>
    get() = mutableForwardedPortsList

  /**
   * Wraps createDirectPort and turns its result into the older contract: on Success it returns the
   * port, and on any Error it throws.
   */
  @Deprecated("Please use tryCreatePort() method instead.")
  protected fun createPort(
    portNumber: Int,
    labels: Set<String>,
    configuration: PortConfiguration,
    presentation: PortPresentation
  ): ForwardedPort {
    val creationResult = createDirectPort(portNumber, configuration, presentation, labels = labels)
    return when (creationResult) {
      is PortForwardingResult.Success -> creationResult.port

      is PortForwardingResult.Error -> {
        // Only a duplicate gets the typed exception, which also carries the port already holding
        // the number.
        if (creationResult is PortForwardingResult.PortAlreadyForwarded) {
          // Per-client reversed ports clash with ports on the frontend side and all others with
          // ports on the backend side, so the filter must match the kind of port that was
          // rejected.
          val filteredPorts = if (isPerClientReversedForwardedPort(configuration)) {
            ForwardedPortsFilter.filterFrontendForwardedPorts(forwardedPorts, portNumber)
          } else {
            ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, portNumber)
          }
          // single() throws if the filter finds no clashing port or finds more than one, instead
          // of picking one of them.
          throw PortAlreadyForwardedException(creationResult.message, filteredPorts.single())
        }

        // Errors other than a duplicate become an IllegalStateException carrying the result's
        // message.
        error(creationResult.message.toString())
      }
    }
  }

  /**
   * Direct ports need no user confirmation, so the port is validated and added in one EDT step
   * with no suspension between the check and the add.
   */
  protected fun createDirectPort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = emptySet(),
  ): PortForwardingResult {
    // toInt keeps only the low 32 bits of the Long; the result is used solely as the seed for
    // decode calls in this method.
    val seed = 89995381507364L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    // Throws IllegalArgumentException when forwarding is off, so a disabled manager never returns
    // an Error result here.
    assertPortForwardingEnabled()
    val port = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
    // Validation runs on a copy of the list; a non-null result is the Error that the caller
    // receives unchanged, and the port is then never added.
    val validationResult = ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)
    if (validationResult != null) return validationResult
    logger.info("${decode(1363200459, -1363208862, seed)}$portNumber${decode(1363200452, 1363198101, seed)}${port.configuration::class.java.simpleName}${decode(1363200453, 1363213558, seed)}${getMoniker(configuration)}${decode(1363200454, 1363205297, seed)}${labels}")
    // Adding to the ViewableList notifies its subscribers, so the port becomes visible to them
    // before Success is returned.
    mutableForwardedPortsList.add(port)
    logger.info("${decode(1363200455, -1363210638, seed)}$portNumber")
    return PortForwardingResult.Success(port)
  }

  /**
   * Validates the port, asks the controlling client over the protocol and waits for the answer,
   * then validates again before adding the port.
   */
  protected suspend fun createReversePort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = emptySet(),
  ): PortForwardingResult {
    val seed = 8909541275215L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    assertPortForwardingEnabled()
    val portImpl = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
    val validationResult = ForwardedPortValidator.validatePort(forwardedPorts.toList(), portImpl)
    if (validationResult != null) return validationResult
    // This call suspends, so other work on the EDT can change the port list while the answer is
    // pending.
    val isReverseForwardingConfirmed = isForwardingConfirmed(portNumber)
    // If the client declines, the result is DeclinedByUsers for this number and the list is left
    // untouched.
    if (!isReverseForwardingConfirmed) return PortForwardingResult.DeclinedByUsers(portNumber)
    // The second validation catches a clashing port that was added while the confirmation was
    // pending; without it, two ports could hold the same number.
    ForwardedPortValidator.validatePort(forwardedPorts.toList(), portImpl)?.let { return it }
    mutableForwardedPortsList.add(portImpl)
    logger.info("${decode(-1779090774, 1779099878, seed)}$portNumber")
    return PortForwardingResult.Success(portImpl)
  }

  override fun isPortForwardingEnabled(): Boolean {
    return portForwardingEnabled.value
  }

  @RequiresEdt
  override fun removePort(port: ForwardedPort): Boolean {
    val seed = 88949729034135L.toInt()
    logger.info("${decode(-956320914, 956332885, seed)}${port.targetPortNumber}")
    // A port that is not in the list, including one removed before, gives false and a debug
    // message, and setValid is not called on it.
    if (port !in mutableForwardedPortsList) {
      if (logger.isDebugEnabled) {
        logger.debug("${decode(-956320915, -956329623, seed)}${port.targetPortNumber}${decode(-956320916, -956331155, seed)}")
      }

      return false
    }

    (port as ForwardedPortImpl).setValid(false)
    // The port is marked invalid before it is removed, so list subscribers already see it as
    // invalid when they get the removal event; the return value is the list's own remove result.
    return mutableForwardedPortsList.remove(port)
  }

  @RequiresEdt
  override fun getPorts(label: String): List<ForwardedPort> {
    // Returns a new list holding only the ports whose label set contains the exact label; it is
    // empty when no port matches.
    return mutableForwardedPortsList.filter { label in it.labels }
  }

  @RequiresEdt
  override fun getPorts(): List<ForwardedPort> {
    // A snapshot copy, so callers can keep it or iterate it while the list changes.
    return mutableForwardedPortsList.toList()
  }

  @Deprecated("Please use getPorts() method instead or consider using methods from one of the dedicated interfaces: [GlobalPortForwardingManager] or [PerClientPortForwardingManager].")
  @RequiresEdt
  override fun getPorts(hostPortNumber: Int): List<ForwardedPort> {
    // Only DIRECT ports with the given target number are returned, so reverse ports on the same
    // number are left out.
    return ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(
      forwardedPorts,
      PortDirectionType.DIRECT,
      hostPortNumber,
    )
  }

  private fun assertPortForwardingEnabled() {
    val seed = 93661195291846L.toInt()
    // require throws IllegalArgumentException with the decoded message when forwarding is
    // disabled.
    require(isPortForwardingEnabled()) { decode(-843481029, -843467142, seed) }
  }

  /**
   * Gives a short descriptor for logging: the exposed URL for URL exposure, the forwarding type
   * for TCP forwarding, and an IllegalStateException for any other configuration class.
   */
  private fun getMoniker(configuration: PortConfiguration): String {
    val seed = 28635959982505L.toInt()
    return when (configuration) {
      is PortConfiguration.UrlExposure -> configuration.exposedUrl
      is PortConfiguration.TcpForwarding -> configuration.type.toString()
      else -> error("${decode(-1413008041, -1413001899, seed)}${configuration::class.java}")
    }
  }

  /**
   * Checks the target number against the configured range, then applies duplicate checks chosen by
   * configuration class and the perClient flag; a failed check throws instead of returning a
   * result.
   */
  private fun checkPort(
    port: ForwardedPort,
    perClient: Boolean
  ) {
    val seed = 55616087721455L.toInt()
    val portRange = PortForwardingConfiguration.getValidPortsRange()
    check(port.targetPortNumber in portRange) { "${decode(-556218096, -556224553, seed)}${port.targetPortNumber}${decode(-556218081, 556210207, seed)}" }
    val config = port.configuration
    // Branches are tried in order, so a global port checked with perClient set to true falls
    // through to the exposed-port test and otherwise to the error.
    when {
      isGlobalForwardedPort(config) && !perClient -> {
        assertPortNotForwarded(port.targetPortNumber)
      }

      // Per-client ports also require their preferred port number to lie in the valid range, in
      // addition to the target number.
      config is PerClientTcpForwardingConfigurationImpl && perClient -> {
        assertPortNumber(config.attributes.preferredPortNumber)
        assertPortNotForwarded(port.targetPortNumber)
      }

      config is PerClientTcpReversedForwardingConfigurationImpl && perClient -> {
        assertPortNumber(config.attributes.preferredPortNumber)
        assertPortNotForwarded(port.targetPortNumber)
      }

      // Exposed ports only get the range check and never the duplicate check.
      isExposedPort(config) -> {
      }

      else -> {
        error("${decode(-556218082, -556208110, seed)}${config::class.java.name}")
      }
    }
  }

  private fun assertPortNumber(portNumber: Int) {
    val seed = 35728235142847L.toInt()
    val portRange = PortForwardingConfiguration.getValidPortsRange()
    check(portNumber in portRange) { "${decode(1597788749, 1597789766, seed)}$portNumber" }
  }

  /**
   * Makes the same range check as assertPortNumber, but its message also includes the valid range
   * itself.
   */
  private fun assertPortNumberInRange(portNumber: Int) {
    val seed = 105978174086475L.toInt()
    val portRange = PortForwardingConfiguration.getValidPortsRange()
    check(portNumber in portRange) { "${decode(143937976, -143949777, seed)}${PortForwardingConfiguration.getValidPortsRange()}${decode(143937983, -143926863, seed)}$portNumber" }
  }

  private fun assertPortNotForwarded(portNumber: Int) {
    val seed = 69000032397695L.toInt()
    // Only ports on the backend side count here, and the exception carries the first match.
    val portsAlreadyForwarded = ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, portNumber)
    if (portsAlreadyForwarded.isNotEmpty()) {
      throw PortAlreadyForwardedException("${decode(-1382783606, 1382802797, seed)}$portNumber${decode(-1382783607, -1382783247, seed)}", portsAlreadyForwarded.first())
    }
  }

  /**
   * Needs a controller session to reach the client; without one it throws IllegalStateException
   * instead of treating the request as declined.
   */
  private suspend fun isForwardingConfirmed(portNumber: Int): Boolean {
    val seed = 18243887692743L.toInt()
    val controllerSession = getControllerSessionOrNull(getApplication())
                            ?: error("${decode(1133393712, 1133382892, seed)}$portNumber")
    // startSuspending sends the port number as the request and suspends until the client sends
    // back the boolean answer.
    val result = getPortForwardingModel(controllerSession.getProtocol())
      .askReverseForwardingConfirmation
      .startSuspending(portNumber)

    logger.info("${decode(1133393679, 1133393666, seed)}$portNumber${decode(1133393678, -1133405228, seed)}$result")
    return result
  }

  companion object {
    // String constants are stored encoded; the table is built at class initialization and entries are decoded on first use
    private val encodedStrings = decodeStringTable()
    /**
     * Cache with one slot per entry of the encoded table, filled by decode the first time each
     * index is requested.
     */
    private val decodedStrings = arrayOfNulls<String>(36)
    private val logger = Logger.getInstance(PortForwardingManagerImpl::class.java)

    /**
     * Fills a 36-slot table from two segments, and the second segment is written starting at the
     * count the first one returns.
     */
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(36)
      val count = decodeSegment("", 6, 15, table, 0)
      decodeSegment("", 47, 71, table, count)
      return table
    }

    // Each chunk is prefixed by a char holding its length, except the first one whose length is given
    private fun decodeSegment(segment: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        // Each chunk is copied out and decoded in place; the do-while runs at least once, so a
        // chunk length of zero would make the first access go out of bounds.
        val chars = segment.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
          // Each char is XORed with the segment key combined with a mask that repeats every seven
          // positions, so positions 0 and 7 get the same mask.
          chars[index] = (chars[index].code xor (key xor segmentMask(index))).toChar()
          index++
        } while (index < chars.size)
        // Interning lets equal decoded strings share one instance.
        table[count++] = String(chars).intern()
        offset += length
        // The loop ends as soon as the offset reaches the end of the segment, and the count of
        // filled slots is returned.
        if (offset >= segment.length) return count
        // After each chunk, the next char gives the length of the following chunk, and the offset
        // then moves past that char.
        length = segment[offset].code
        offset++
      }
    }

    private fun segmentMask(index: Int): Int = when (index % 7) {
      0 -> 105
      1 -> 11
      2 -> 82
      3 -> 48
      4 -> 3
      5 -> 103
      else -> 54
    }

    private fun decode(indexKey: Int, xorKey: Int, seed: Int): String {
      // The table index is the low 16 bits of indexKey, seed and a fixed mask XORed together, so
      // the same key pair always gives the same slot.
      val index = (indexKey xor seed xor 0xffffcce8.toInt()) and 0xffff
      // A string is decoded only on its first request; later calls return the cached instance from
      // decodedStrings.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The shift depends on the low byte of the first encoded char and is subtracted from both
        // starting keys.
        val shift = charShift(chars[0].code and 0xff)
        val mixed = xorKey xor seed
        // The even key starts from the low byte of xorKey XOR seed minus the shift, wrapped into 0
        // to 255; for example, a byte of 10 with a shift of 30 gives -20, which becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        // The odd key comes the same way from the second byte of the mixed value, so even and odd
        // positions use separate keys.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each char, the key is rotated right by three bits within one byte and then
            // XORed with the decoded char; for example, a key of 1 rotates to 32. Each key
            // therefore depends on every earlier char at positions of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Maps each value from 0 to 254 to a fixed shift; any other value, including 255, takes the
     * else branch.
     */
    private fun charShift(value: Int): Int = when (value) {
      0 -> 154; 1 -> 109; 2 -> 126; 3 -> 46; 4 -> 224; 5 -> 14; 6 -> 112; 7 -> 233
      8 -> 8; 9 -> 248; 10 -> 246; 11 -> 243; 12 -> 123; 13 -> 255; 14 -> 150; 15 -> 198
      16 -> 160; 17 -> 131; 18 -> 195; 19 -> 110; 20 -> 15; 21 -> 106; 22 -> 113; 23 -> 88
      24 -> 79; 25 -> 41; 26 -> 108; 27 -> 151; 28 -> 65; 29 -> 74; 30 -> 165; 31 -> 3
      32 -> 18; 33 -> 216; 34 -> 228; 35 -> 167; 36 -> 247; 37 -> 81; 38 -> 76; 39 -> 152
      40 -> 211; 41 -> 235; 42 -> 0; 43 -> 121; 44 -> 254; 45 -> 180; 46 -> 77; 47 -> 199
      48 -> 93; 49 -> 16; 50 -> 73; 51 -> 98; 52 -> 253; 53 -> 34; 54 -> 40; 55 -> 45
      56 -> 20; 57 -> 204; 58 -> 250; 59 -> 183; 60 -> 100; 61 -> 36; 62 -> 240; 63 -> 206
      64 -> 232; 65 -> 10; 66 -> 209; 67 -> 155; 68 -> 7; 69 -> 238; 70 -> 97; 71 -> 215
      72 -> 252; 73 -> 222; 74 -> 156; 75 -> 130; 76 -> 50; 77 -> 25; 78 -> 231; 79 -> 143
      80 -> 137; 81 -> 51; 82 -> 5; 83 -> 54; 84 -> 132; 85 -> 64; 86 -> 111; 87 -> 153
      88 -> 186; 89 -> 172; 90 -> 28; 91 -> 174; 92 -> 12; 93 -> 115; 94 -> 230; 95 -> 116
      96 -> 148; 97 -> 119; 98 -> 32; 99 -> 68; 100 -> 185; 101 -> 49; 102 -> 62; 103 -> 135
      104 -> 226; 105 -> 170; 106 -> 234; 107 -> 193; 108 -> 217; 109 -> 71; 110 -> 133; 111 -> 169
      112 -> 27; 113 -> 168; 114 -> 220; 115 -> 214; 116 -> 4; 117 -> 136; 118 -> 158; 119 -> 38
      120 -> 63; 121 -> 95; 122 -> 194; 123 -> 53; 124 -> 29; 125 -> 24; 126 -> 122; 127 -> 142
      128 -> 175; 129 -> 90; 130 -> 84; 131 -> 52; 132 -> 237; 133 -> 161; 134 -> 80; 135 -> 202
      136 -> 58; 137 -> 201; 138 -> 144; 139 -> 245; 140 -> 117; 141 -> 21; 142 -> 72; 143 -> 189
      144 -> 86; 145 -> 33; 146 -> 203; 147 -> 159; 148 -> 11; 149 -> 23; 150 -> 96; 151 -> 223
      152 -> 207; 153 -> 120; 154 -> 87; 155 -> 241; 156 -> 103; 157 -> 55; 158 -> 35; 159 -> 200
      160 -> 149; 161 -> 118; 162 -> 9; 163 -> 225; 164 -> 13; 165 -> 140; 166 -> 249; 167 -> 218
      168 -> 94; 169 -> 128; 170 -> 147; 171 -> 31; 172 -> 82; 173 -> 205; 174 -> 177; 175 -> 92
      176 -> 39; 177 -> 229; 178 -> 166; 179 -> 61; 180 -> 182; 181 -> 176; 182 -> 213; 183 -> 114
      184 -> 75; 185 -> 85; 186 -> 125; 187 -> 105; 188 -> 22; 189 -> 227; 190 -> 138; 191 -> 181
      192 -> 164; 193 -> 69; 194 -> 173; 195 -> 145; 196 -> 70; 197 -> 127; 198 -> 134; 199 -> 141
      200 -> 157; 201 -> 208; 202 -> 101; 203 -> 66; 204 -> 59; 205 -> 67; 206 -> 188; 207 -> 197
      208 -> 171; 209 -> 30; 210 -> 179; 211 -> 2; 212 -> 184; 213 -> 57; 214 -> 190; 215 -> 56
      216 -> 178; 217 -> 47; 218 -> 124; 219 -> 239; 220 -> 99; 221 -> 43; 222 -> 129; 223 -> 6
      224 -> 221; 225 -> 17; 226 -> 146; 227 -> 192; 228 -> 162; 229 -> 187; 230 -> 44; 231 -> 102
      232 -> 210; 233 -> 196; 234 -> 48; 235 -> 60; 236 -> 219; 237 -> 242; 238 -> 236; 239 -> 212
      240 -> 1; 241 -> 42; 242 -> 139; 243 -> 83; 244 -> 26; 245 -> 107; 246 -> 89; 247 -> 163
      248 -> 37; 249 -> 244; 250 -> 104; 251 -> 19; 252 -> 251; 253 -> 78; 254 -> 91
      else -> 191
    }
  }
}
