// Stand-in for the protocol framework's protocol and extensible models (com.jetbrains.rd.framework): each
// generated model hangs off a protocol or another model as a lazily created extension. Backend and frontend
// share these objects in process; there is no wire.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

open class RdExtensible {
  private val extensions = ConcurrentHashMap<KClass<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(cls: KClass<T>, create: () -> T): T = extensions.computeIfAbsent(cls) { create() } as T
}

/** One client's protocol: its lifetime ends when the client disconnects. */
open class IProtocol(val name: String, val lifetime: Lifetime = LifetimeDefinition()) : RdExtensible() {
  override fun toString() = "Protocol($name)"
}
