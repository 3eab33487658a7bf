/*
 * Small bridges between platform popup types and the client's reactive model.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.ui.popup.PopupAnchor
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.ViewableMap

/**
 * Relies on the two enums sharing constant names; valueOf throws for a name BeComponentAnchor
 * lacks.
 */
internal fun PopupAnchor.toBeComponentAnchor(): BeComponentAnchor = BeComponentAnchor.valueOf(name)

/** Runs [action] on the EDT in [modality] when the client removes [key], for as long as [lifetime] lives. */
internal fun <K : Any, V : Any> ViewableMap<K, V>.adviseRemoveItem(lifetime: Lifetime, key: K, modality: ModalityState, action: () -> Unit) {
  // Only the removal of exactly this key fires. The action is posted to the EDT rather than run on
  // the thread of the change.
  change.advise(lifetime) { (kind, removed, _) ->
    if (kind == AddRemove.Remove && removed == key) ApplicationManager.getApplication().invokeLater(Runnable(action), modality)
  }
}
