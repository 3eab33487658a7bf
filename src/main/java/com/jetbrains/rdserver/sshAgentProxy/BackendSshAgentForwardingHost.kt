/*
 * Each change of forwardAgent first ends the previous forwarding's nested lifetime, so at most one
 * forwarder is alive. Enabling starts a new forwarder with the last published agentKey.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.sshAgentForwardingModel
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.getProtocol

/**
 * While a client asks for its SSH agent to be forwarded, serves it on a local agent socket and publishes the
 * socket's key; a later forwarding reuses the key when it is free.
 */
class BackendSshAgentForwardingHost(session: ClientAppSession) {
  init {
    val protocol = session.getProtocol()
    val model = protocol.sshAgentForwardingModel
    var forwarding: LifetimeDefinition? = null
    model.forwardAgent.advise(protocol.lifetime) { enabled ->
      forwarding?.terminate()
      forwarding = null
      if (enabled) {
        val lifetime = protocol.lifetime.createNested().also { forwarding = it }
        val forwarder = SshAgentForwarder(lifetime, SshAgentConnection(model), model.agentKey.value)
        lifetime.launch {
          forwarder.start()
          // Published only after start returns, and replaces the key passed in if the forwarder
          // chose another.
          model.agentKey.set(forwarder.ipcKey)
        }
      }
    }
  }
}
