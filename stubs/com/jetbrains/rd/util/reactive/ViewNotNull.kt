// Stand-in for the protocol framework's viewNotNull: a handler per non-null value, for as long as that value stays.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

fun <T : Any> ISource<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  var current: LifetimeDefinition? = null
  advise(lifetime) { value ->
    current?.terminate()
    current = value?.let { lifetime.createNested().also { nested -> handler(nested, it) } }
  }
}
