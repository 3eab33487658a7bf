// Stand-in for the host's tool window extension (point "com.intellij.toolWindow"): a tool window id and its factory.
package com.intellij.openapi.wm

import com.intellij.openapi.extensions.ExtensionPointName

class ToolWindowEP(val id: String, val factoryClass: String, val anchor: ToolWindowAnchor = ToolWindowAnchor.LEFT,
                   val canCloseContents: Boolean = false, val secondary: Boolean = false) {
  fun getToolWindowFactory(): ToolWindowFactory = Class.forName(factoryClass).getDeclaredConstructor().newInstance() as ToolWindowFactory

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ToolWindowEP>("com.intellij.toolWindow")
  }
}
