// Stand-in for the transport library's connector (obfuscated names kept): connecting with [C]'s options opens an
// in-process endpoint [F] that hands each connecting client's wire to its acceptor.
package com.intellij.platform.split.connection.b.b.O

import com.intellij.platform.split.connection.b.g
import com.intellij.platform.split.connection.b.w
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture

/** Connection options: [b] opens the endpoint for the lifetime given. */
class C(private val secured: Boolean = true) {
  @Volatile var endpoint: F? = null
    private set

  suspend fun b(lifetime: LifetimeDefinition): F = F(lifetime, secured).also { endpoint = it }
}

/** An open endpoint: lives as long as [lifetime]. */
class F(val lifetime: LifetimeDefinition, val secured: Boolean) {
  @Volatile private var acceptor: ((w) -> Unit)? = null

  /** Hands the wires that connect from now on to [acceptor], while both lifetimes live. */
  fun accept(lifetime: Lifetime, acceptor: (w) -> Unit) {
    this.acceptor = acceptor
    lifetime.intersect(this.lifetime).onTermination { this.acceptor = null }
  }

  /** A client connects [wire]; the future is the status it is sent back. */
  fun connect(wire: w): CompletableFuture<g> {
    val acceptor = acceptor
    if (acceptor == null) wire.status.complete(g.DECLINED) else acceptor(wire)
    return wire.status
  }
}
