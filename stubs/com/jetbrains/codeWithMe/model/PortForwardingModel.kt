// Stand-in for the generated port-forwarding protocol model: the backend asks the client to confirm a reverse port.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall

class PortForwardingModel {
  val askReverseForwardingConfirmation = RdCall<Int, Boolean>()
}

fun getPortForwardingModel(protocol: IProtocol): PortForwardingModel =
  protocol.getOrCreateExtension(PortForwardingModel::class) { PortForwardingModel() }
