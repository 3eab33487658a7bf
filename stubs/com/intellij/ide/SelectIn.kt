// Stand-in for the host platform's "select in" API: a target (a view) that shows the file of a context.
package com.intellij.ide

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface SelectInContext {
  val project: Project
  val virtualFile: VirtualFile
}

class FileSelectInContext(override val project: Project, override val virtualFile: VirtualFile) : SelectInContext

interface SelectInTarget {
  val toolWindowId: String?
  fun selectIn(context: SelectInContext, requestFocus: Boolean)

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<SelectInTarget>("com.intellij.selectInTarget")
  }
}
