// Stand-in for the protocol framework's collection helpers (com.jetbrains.rd.util).
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableMap

/** Puts a key that must be new for as long as [lifetime] lives. */
fun <K : Any, V : Any> ViewableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  lifetime.bracketIfAlive({ require(putIfAbsent(key, value) == null) { "key already present: $key" } }, { remove(key) })
}
