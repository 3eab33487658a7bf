package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType

/** A client port forwarded to the backend, on the backend's [attributes] port. */
class PerClientTcpReversedForwardingConfigurationImpl(val attributes: TcpForwardingAttributes)
  : PortConfiguration.TcpForwarding(PortDirectionType.REVERSED, perClient = true)
