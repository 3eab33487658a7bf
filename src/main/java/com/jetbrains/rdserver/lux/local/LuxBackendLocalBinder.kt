/*
 * The binding manager asks binders in turn whether they take a component, then has the first taker
 * bind it.
 */
package com.jetbrains.rdserver.lux.local

import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import javax.swing.JComponent

/** Hands a part of a mirrored window to the client as the client's own control (extension point luxBackendLocalBinder). */
interface LuxBackendLocalBinder {
  /**
   * ACCEPT_SKIP_SUBTREE takes the component and stops the search below it; DO_NOT_ACCEPT lets the
   * next binder, or the component's children, be tried.
   */
  enum class AcceptBehavior { ACCEPT_SKIP_SUBTREE, DO_NOT_ACCEPT }

  /** What the client shows ([localComponent]) over the area of [hostComponent]. */
  class BindingInfo(val localComponent: LxLocalComponent, val hostComponent: JComponent)

  fun accept(component: JComponent, adapter: LuxComponentAdapter): AcceptBehavior

  /**
   * Returning null leaves the component unbound.
   */
  fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): BindingInfo?
}
