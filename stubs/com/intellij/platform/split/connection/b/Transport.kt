// Stand-in for the transport library's wires (obfuscated names kept): a connecting client's wire, the state of
// its connection, and the status sent back to it.
package com.intellij.platform.split.connection.b

import com.intellij.openapi.client.ClientType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.CompletableFuture

/** Status of a connection request, as sent back to the client. */
enum class g {
  ACCEPTED, USER_DECLINED, DECLINED, GUEST_LIMIT_REACHED, JOIN_PIN, SESSION_TOKEN, PASSWORD_REQUIRED, INTERNAL_ERROR,
  WIRE_EXIST, CURRENT_CONFIRMED_FRAME_ACK, TRANSPORT_ACCEPTANCE, TRANSPORT_INDEX, FORCE_TERMINATE_WIRE
}

/** State of a wire's connection. */
sealed class e

/** Connected. */
object F : e() { val g: e get() = this }

/** Reconnecting. */
object j : e() { val g: e get() = this }

/** Closed. */
object l : e() { val g: e get() = this }

/** The handshake of a wire: [O] tells whether it authenticated the client. */
class k(private val authenticated: Boolean) {
  fun O(): Boolean = authenticated
}

/** A wire's connection: its state, and its handshake. */
class q(private val handshake: k?) {
  val state = Property<e>(F.g)
  fun advise(lifetime: Lifetime, handler: (e) -> Unit) = state.advise(lifetime, handler)
  fun b(): k? = handshake
}

/** A wire of a connecting client, with what the client said in its hello; [status] is what it is sent back. */
class w(val sessionId: String, val clientName: String, val type: ClientType = ClientType.GUEST,
        val password: String? = null, authenticated: Boolean = true) {
  private val connection = q(k(authenticated))
  val status = CompletableFuture<g>()

  fun b(): q? = connection

  /** The client drops the wire. */
  fun close() = connection.state.set(l.g)

  override fun toString() = "wire($clientName)"
}
