/*
 * Searches a window's component tree for parts that registered binders take and registers each
 * returned local component with the adapter. For the lifetime, it keeps that component's
 * window-relative bounds in step with the host component.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.LxRectangle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior
import java.awt.Component
import java.awt.Container
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JComponent
import javax.swing.SwingUtilities

/** Finds the parts of a window that binders hand to the client, and keeps their bounds in step. */
object LuxBackendLocalBindingManager {
  private val EP_NAME = ExtensionPointName<LuxBackendLocalBinder>("com.intellij.luxBackendLocalBinder")

  fun bindLocalComponentsIfNeeded(lifetime: Lifetime, adapter: LuxComponentAdapter) {
    for ((component, binder) in findAccepted(adapter.window, EP_NAME.extensionList) { b, c -> b.accept(c, adapter) }) {
      // A null result skips the component, yet its subtree stays unsearched because findAccepted
      // has already cut it.
      val info = binder.bind(lifetime, component, adapter) ?: continue
      adapter.addLocalComponent(lifetime, info.localComponent)
      trackBounds(lifetime, info, adapter.window)
    }
  }

  /** The components the first accepting binder takes, outermost first; their subtrees are not searched. */
  internal fun findAccepted(root: Component, binders: List<LuxBackendLocalBinder>,
                            accept: (LuxBackendLocalBinder, JComponent) -> AcceptBehavior): List<Pair<JComponent, LuxBackendLocalBinder>> {
    // Only JComponents are offered, and the first binder that accepts wins; later binders are not
    // asked about that component.
    val binder = (root as? JComponent)?.let { c -> binders.firstOrNull { accept(it, c) == AcceptBehavior.ACCEPT_SKIP_SUBTREE } }
    if (binder != null) return listOf(root as JComponent to binder)
    // The search is depth-first in child order: if panel A is taken and panel B holds a taken C,
    // the result is [A, C] and A's children are never visited.
    return (root as? Container)?.components.orEmpty().flatMap { findAccepted(it, binders, accept) }
  }

  internal fun trackBounds(lifetime: Lifetime, info: LuxBackendLocalBinder.BindingInfo, window: Component) {
    val host = info.hostComponent
    // Bounds are converted from the parent's coordinates to the window's: a host at (10, 5) in a
    // parent placed at (100, 40) in the window becomes (110, 45).
    fun send() = SwingUtilities.convertRectangle(host.parent, host.bounds, window)
      .let { info.localComponent.bounds.set(LxRectangle(it.x, it.y, it.width, it.height)) }
    val listener = object : ComponentAdapter() {
      override fun componentMoved(e: ComponentEvent) = send()
      override fun componentResized(e: ComponentEvent) = send()
    }
    lifetime.bracketIfAlive({ host.addComponentListener(listener) }, { host.removeComponentListener(listener) })
    // Bounds are sent once now, because the listener reports only later moves and resizes.
    send()
  }
}
