// Stand-in for the host platform's ComponentUtil: Swing hierarchy helpers.
package com.intellij.ui

import java.awt.Component
import java.awt.Window
import javax.swing.SwingUtilities

object ComponentUtil {
  @JvmStatic fun getWindow(component: Component?): Window? = component as? Window ?: component?.let { SwingUtilities.getWindowAncestor(it) }
}
