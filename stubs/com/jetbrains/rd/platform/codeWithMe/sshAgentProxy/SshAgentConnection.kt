// Stand-in for the platform's SSH agent protocol codes and the backend's connection to a client's agent.
package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshAgentForwardingModel
import com.jetbrains.codeWithMe.model.SshAgentIdentity

@Suppress("ClassName")
enum class SSH_AGENT_COMMAND(val value: Byte) {
  SSH_AGENT_FAILURE(5),
  SSH_AGENTC_REQUEST_IDENTITIES(11),
  SSH_AGENT_IDENTITIES_ANSWER(12),
  SSH_AGENTC_SIGN_REQUEST(13),
  SSH_AGENT_SIGN_RESPONSE(14),
  SSH_AGENTC_EXTENSION(27),
}

/** Asks the client's agent over its forwarding model, blocking until it answers. */
class SshAgentConnection(private val model: SshAgentForwardingModel) {
  fun requestIdentities(arg: RequestIdentitiesArg): List<SshAgentIdentity> = model.requestIdentities.sync(arg)
  fun sign(arg: SignRequestArg): SignRequestResult = model.sign.sync(arg)
}
