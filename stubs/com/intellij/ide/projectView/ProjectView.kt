// Stand-in for the host platform's project view: the panes of one project.
package com.intellij.ide.projectView

import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class ProjectView {
  val panes = CopyOnWriteArrayList<AbstractProjectViewPane>()

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectView = project.getService(ProjectView::class.java)
  }
}
