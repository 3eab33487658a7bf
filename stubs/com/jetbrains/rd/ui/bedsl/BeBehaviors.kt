// Stand-in for the control behaviour helpers (com.jetbrains.rd.ui.bedsl): shortcuts and double clicks on controls.
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeShortcutBehavior
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime

private fun BeControl.behaviors() = this as? BeBehaviorControl ?: BeBehaviorControl(this)

/** Runs [action] when the client presses [shortcut] on this control. */
fun BeControl.withCustomShortcut(lifetime: Lifetime, shortcut: ShortcutSet, consume: Boolean, action: () -> Unit): BeBehaviorControl =
  behaviors().apply {
    shortcuts.add(BeShortcutBehavior(shortcut.getStringPresentation(), consume).also { it.action.advise(lifetime) { action() } })
  }

/** Runs [action] when the client double-clicks this control. */
fun BeControl.withDoubleClick(lifetime: Lifetime, action: () -> Unit): BeBehaviorControl =
  behaviors().apply { doubleClick.advise(lifetime) { action() } }
