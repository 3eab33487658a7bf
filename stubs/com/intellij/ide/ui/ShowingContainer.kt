// Stand-in for the host platform's ShowingContainer: keeps components that are shown elsewhere (to a client).
package com.intellij.ide.ui

import com.intellij.openapi.project.Project
import javax.swing.JComponent

class ShowingContainer {
  val components = java.util.concurrent.CopyOnWriteArrayList<JComponent>()

  fun add(component: JComponent) { components.add(component) }
  fun remove(component: JComponent) { components.remove(component) }

  companion object {
    private val instance = ShowingContainer()
    @JvmStatic fun getInstance(project: Project?) = instance
  }
}
