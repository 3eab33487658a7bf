/*
 * Extends PortForwardingManagerImpl with forwarding enabled from the start; both entry points
 * delegate to its inherited create methods.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.application.EDT
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The host's port-forwarding service: forwarding is on while the host runs. */
class BackendPortForwardingManager : PortForwardingManagerImpl() {
  init {
    // Set during construction, so forwarding is already on when any caller reaches the manager.
    portForwardingEnabled.set(true)
  }

  /**
   * Calls createPort on the caller's thread, unlike tryCreatePort, which switches to the EDT.
   */
  @Deprecated("Please use tryCreatePort() method instead.")
  @Suppress("DEPRECATION")
  override fun forwardPort(portNumber: Int, labels: Set<String>, configuration: PortConfiguration,
                           presentation: PortPresentation): ForwardedPort =
    createPort(portNumber, labels, configuration, presentation)

  override suspend fun tryCreatePort(portNumber: Int, configuration: PortConfiguration, presentation: PortPresentation,
                                     labels: Set<String>): PortForwardingResult = withContext(Dispatchers.EDT) {
    // Per-client reversed configurations get a reverse port; every other configuration, whether
    // global or per-client direct, gets a direct port.
    if (configuration.isPerClientReversedForwardedPort()) createReversePort(portNumber, configuration, presentation, labels)
    else createDirectPort(portNumber, configuration, presentation, labels)
  }
}
