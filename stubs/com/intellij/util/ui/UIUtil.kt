// Stand-in for the host platform's UIUtil: Swing helpers.
package com.intellij.util.ui

object UIUtil {
  /** The index of the character after the first `&` mnemonic marker, as shown without the marker; -1 if none. */
  @JvmStatic fun getDisplayMnemonicIndex(text: String): Int = text.indexOf('&').let { if (it in 0 until text.length - 1) it else -1 }

  @JvmStatic fun removeMnemonic(text: String): String = getDisplayMnemonicIndex(text).let { if (it < 0) text else text.removeRange(it, it + 1) }

  /** Marks a component shown elsewhere (to a client) as showing. */
  @JvmStatic fun markAsShowing(component: javax.swing.JComponent, value: Boolean) = component.putClientProperty("markAsShowing", if (value) true else null)

  /** Gives a component without a Swing parent the component it belongs to. */
  @JvmStatic fun setFosterParent(component: javax.swing.JComponent, parent: java.awt.Component?) = component.putClientProperty("fosterParent", parent)
}
