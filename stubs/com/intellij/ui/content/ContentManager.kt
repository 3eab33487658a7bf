// Stand-in for the host's content manager of a tool window: its contents and the selected one.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface ContentManager : Disposable {
  val component: JComponent
  val selectedContent: Content?
  val contentCount: Int
  fun addContent(content: Content)
  fun setSelectedContent(content: Content)
  fun addContentManagerListener(listener: ContentManagerListener)
}
