// Stand-in for the host platform's lifetime/disposable bridge (com.intellij.openapi.rd).
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A lifetime terminated when this is disposed. */
fun Disposable.defineNestedLifetime(): LifetimeDefinition = LifetimeDefinition().also { definition ->
  Disposer.register(this) { definition.terminate() }
}

/** A disposable disposed when the lifetime ends. */
fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable =
  Disposer.newDisposable().also { d -> onTermination { Disposer.dispose(d) } }
