// Stand-in for the client's port-forwarding part: answers whether the user allows a reverse port.
package com.jetbrains.rd.frontend

import com.jetbrains.codeWithMe.model.getPortForwardingModel

class PortForwardingFrontend(frontend: Frontend) {
  /** What the user answers when the backend asks to forward a client port; a test or run sets it. */
  @Volatile var allowReverseForwarding = false

  init {
    getPortForwardingModel(frontend.protocol).askReverseForwardingConfirmation.set { _: Int -> allowReverseForwarding }
  }
}
