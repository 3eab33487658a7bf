/*
 * Valid ports span the whole TCP port range, 1 to 65535; port 0 is excluded.
 */
package com.jetbrains.rdserver.portForwarding

/** Port forwarding settings: the port numbers that may be forwarded. */
object PortForwardingConfiguration {
  @JvmField
  val validPortsRange: IntRange = 1..65535

  fun getValidPortsRange(): IntRange = validPortsRange
}
