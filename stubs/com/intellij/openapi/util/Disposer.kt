// Stand-in for the host platform's Disposer: a tree of disposables, children disposed before their parent.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  fun newDisposable(): Disposable = object : Disposable { override fun dispose() {} }

  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    // A child registered under a disposed parent is disposed at once here, unlike the platform,
    // which throws.
    if (parent in disposed) dispose(child) else children.getOrPut(parent) { ArrayList() }.add(child)
  }

  @Synchronized
  fun isDisposed(disposable: Disposable): Boolean = disposable in disposed

  fun dispose(disposable: Disposable) {
    val toDispose = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    toDispose.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
