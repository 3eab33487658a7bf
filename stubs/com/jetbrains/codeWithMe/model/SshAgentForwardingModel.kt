// Stand-in for the generated SSH agent forwarding protocol model: the client's agent answers identity and sign
// requests; the client asks for forwarding and the backend publishes the key of its local agent socket.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property

/** Who connected to the local agent socket. */
data class RequesterProcessInfo(val user: String)

class RequestIdentitiesArg(val requester: RequesterProcessInfo?)

class SignRequestArg(val keyBlob: ByteArray, val data: ByteArray, val flags: UInt, val requester: RequesterProcessInfo?,
                     val details: String?)

/** A public key blob and its comment, in the agent protocol's encoding. */
data class SshAgentIdentity(val keyBlob: ByteArray, val comment: ByteArray)

sealed class SignRequestResult
class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()
class FailureSignRequestResult(val reason: String?) : SignRequestResult()

class SshAgentForwardingModel {
  val forwardAgent = Property(false)
  val agentKey = Property<String?>(null)
  val requestIdentities = RdCall<RequestIdentitiesArg, List<SshAgentIdentity>>()
  val sign = RdCall<SignRequestArg, SignRequestResult>()
}

val IProtocol.sshAgentForwardingModel: SshAgentForwardingModel
  get() = getOrCreateExtension(SshAgentForwardingModel::class) { SshAgentForwardingModel() }
