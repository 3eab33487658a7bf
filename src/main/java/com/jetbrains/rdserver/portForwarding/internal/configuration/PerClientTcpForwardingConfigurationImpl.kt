package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType

/** The port numbers one client's forwarding asks for on its own side. */
data class TcpForwardingAttributes(val preferredPortNumber: Int)

/** A backend port forwarded to one client, on the client's [attributes] port. */
class PerClientTcpForwardingConfigurationImpl(val attributes: TcpForwardingAttributes)
  : PortConfiguration.TcpForwarding(PortDirectionType.DIRECT, perClient = true)
