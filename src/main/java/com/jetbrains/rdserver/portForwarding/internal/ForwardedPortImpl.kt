/*
 * Carries a forwarded port's data and a validity flag that the manager sets; the private
 * constructor makes create the only way to build one. counterpartPortNumber checks both per-client
 * classes before the TcpForwarding case they extend, so a per-client port reports its preferred
 * number rather than the target.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl

/** A port the manager forwards; it stops being valid once removed. */
internal class ForwardedPortImpl private constructor(
  override val targetPortNumber: Int,
  override val labels: Set<String>,
  override val configuration: PortConfiguration,
  override val presentation: PortPresentation,
) : ForwardedPort {
  /**
   * Volatile, so a flag changed on one thread is seen by isValid readers on others.
   */
  @Volatile
  private var valid = true

  override val isValid: Boolean get() = valid

  /** The client's preferred port for per-client forwarding, the same port for global forwarding, none for a URL. */
  override val counterpartPortNumber: Int?
    get() = when (configuration) {
      is PerClientTcpForwardingConfigurationImpl -> configuration.attributes.preferredPortNumber
      is PerClientTcpReversedForwardingConfigurationImpl -> configuration.attributes.preferredPortNumber
      is PortConfiguration.TcpForwarding -> targetPortNumber
      else -> null
    }

  fun setValid(valid: Boolean) {
    this.valid = valid
  }

  /**
   * Prints ForwardedPort(8080 -> 3000, [web]) for a per-client port preferring 3000, and null
   * after the arrow for configurations that are not TCP.
   */
  override fun toString() = "ForwardedPort($targetPortNumber -> $counterpartPortNumber, $labels)"

  companion object {
    fun create(portNumber: Int, labels: Set<String>, configuration: PortConfiguration, presentation: PortPresentation) =
      ForwardedPortImpl(portNumber, labels, configuration, presentation)
  }
}
