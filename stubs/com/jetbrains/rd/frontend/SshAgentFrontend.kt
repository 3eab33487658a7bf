// Stand-in for the client's SSH agent: holds an Ed25519 key and answers identity and sign requests with it.
package com.jetbrains.rd.frontend

import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SshAgentIdentity
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.codeWithMe.model.sshAgentForwardingModel
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.KeyPairGenerator
import java.security.Signature

class SshAgentFrontend(frontend: Frontend) {
  private val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
  private val keyType = "ssh-ed25519".toByteArray()

  /** The public key in the agent protocol's encoding (the raw key is the last 32 bytes of the X.509 form). */
  val keyBlob: ByteArray = sshStrings(keyType, keyPair.public.encoded.takeLast(32).toByteArray())

  /** The client asks for forwarding through its forwardAgent; a test or run sets it. */
  val model = frontend.protocol.sshAgentForwardingModel

  init {
    model.requestIdentities.set { _ -> listOf(SshAgentIdentity(keyBlob, "client".toByteArray())) }
    model.sign.set { arg: SignRequestArg ->
      if (!arg.keyBlob.contentEquals(keyBlob)) FailureSignRequestResult("unknown key")
      else SuccessSignRequestResult(sshStrings(keyType, Signature.getInstance("Ed25519").run {
        initSign(keyPair.private); update(arg.data); sign()
      }))
    }
  }

  private fun sshStrings(vararg parts: ByteArray): ByteArray = ByteArrayOutputStream().also { bytes ->
    DataOutputStream(bytes).run { parts.forEach { writeInt(it.size); write(it) } }
  }.toByteArray()
}
