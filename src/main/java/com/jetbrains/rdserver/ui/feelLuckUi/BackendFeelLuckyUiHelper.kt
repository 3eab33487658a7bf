/*
 * Holds two per-thread flags for a client session. Each is set around one call and restored
 * afterwards, so nested calls unwind correctly.
 */
package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession

/**
 * Per client: which of the client's UI interactions the code running on this thread answers (its marker), and
 * whether a component popup created now may be built as the client's own controls.
 */
class BackendFeelLuckyUiHelper {
  private val marker = ThreadLocal<Any?>()
  private val componentPopupAllowed = ThreadLocal<Boolean>()

  val currentMarker: Any? get() = marker.get()
  /**
   * False both when never set and once the outermost allowComponentPopup has returned.
   */
  val isComponentPopupAllowed: Boolean get() = componentPopupAllowed.get() == true

  fun executeWithUiInteractionMarker(marker: Any, action: () -> Boolean): Boolean = withValue(this.marker, marker, action)

  /** Runs [action] under [marker] unless it already runs under another one. */
  fun tryExecuteWithUiInteractionMarker(marker: Any, action: () -> Unit) {
    // An existing marker wins, and the action runs under it unchanged.
    if (currentMarker != null) action() else withValue(this.marker, marker, action)
  }

  fun <R> allowComponentPopup(action: () -> R): R = withValue(componentPopupAllowed, true, action)

  /**
   * Restores the previous value, not null, even when action throws, so an inner call leaves the
   * outer call's value in place.
   */
  private fun <V, R> withValue(local: ThreadLocal<V>, value: V, action: () -> R): R {
    val old = local.get()
    local.set(value)
    try {
      return action()
    } finally {
      local.set(old)
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.getService(BackendFeelLuckyUiHelper::class.java)
  }
}
